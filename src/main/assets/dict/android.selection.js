// Reports the reader's selection to the app's WebViewBridge, added to the page as AndroidSelection.
(function () {
    var selecting = false;

    function selectedText() {
        return window.getSelection().toString().trim();
    }

    document.addEventListener('selectionchange', function () {
        var text = selectedText();
        if (text.length > 0 && !selecting) {
            selecting = true;
            AndroidSelection.selectionStarted();
        } else if (text.length === 0 && selecting) {
            selecting = false;
            AndroidSelection.selectionCleared();
        }
    });

    function report() {
        var text = selectedText();
        if (text.length > 0) {
            AndroidSelection.wordSelected(text);
        }
    }

    document.addEventListener('touchend', report);
    document.addEventListener('mouseup', report);
})();
