/*
 * Maps a feature id to the display title of its program.
 */
package com.cyritec.listeningenglish.programs;

public class ProgramNames {
    /**
     * Ids 0 to 8 each have a title. Any other id, negative ones included, returns an empty string
     * rather than null. For example, 9 falls through every case and gives an empty string.
     */
    public static String getProgramName(int feature_id) {
        String programName = "";
        switch (feature_id) {
            case 0:
                programName = "6 minute English";
                break;
            case 1:
                programName = "English at Work";
                break;
            case 2:
                programName = "Express English";
                break;
            case 3:
                programName = "Words in the News";
                break;
            case 4:
                programName = "The English We Speak";
                break;
            case 5:
                programName = "Drama";
                break;
            case 6:
                programName = "News Report";
                break;
            case 7:
                programName = "LingoHack";
                break;
            case 8:
                programName = "Pronunciation";
                break;
        }
        return programName;
    }
}
