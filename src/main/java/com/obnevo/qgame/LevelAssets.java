/*
 * Loads text and XML-properties assets through Game.instance's asset manager and turns read
 * failures into a null or false result instead of exceptions. loadLevelLines and getQgameEntry
 * each read their file once and keep the split lines in static arrays, so later calls are served
 * from memory. loadLevelProperties fills a caller's Properties from a per-level path and routes
 * each failure to reportError. reportError builds the text report that Game.sendErrorReport
 * receives.
 */
package com.obnevo.qgame;

import java.io.IOException;

public abstract class LevelAssets {

    public static String extraInfo = "";

    static java.util.HashMap propertyCache = new java.util.HashMap();
    static java.util.HashMap stringCache = new java.util.HashMap();

    private static String levelLines[];
    public static String qgameLines[];
    static String qgameLoaded[];

    public static String[] loadLevelLines()
    {
        try {
            // The cache is set only after a successful read, so an IOException leaves it null and
            // the next call reads the file again.
            if (levelLines != null)
                return levelLines;

            java.io.InputStream is = Game.instance.getAssets().open("levels.txt");
            java.io.BufferedReader bufferedReader = new java.io.BufferedReader(new java.io.InputStreamReader(is));
            String data = "";
            try {
                while (true) {
                    String nextString = bufferedReader.readLine();
                    if (nextString == null) break;
                    // Empty lines are dropped here, so a file with no text gives data "" and a
                    // one-element result holding an empty string.
                    if (nextString.length() > 0) data += nextString + "\n";
                }
            } finally {
                bufferedReader.close();
            }
            // split discards the trailing empty piece, so "a\nb\n" becomes {"a", "b"}.
            return levelLines = data.split("\n");
        }
        catch (IOException e)
        {
            System.err.println("Failed to open asset txt file");
            e.printStackTrace();
        }
        return null;
    }

    public static boolean loadLevelProperties(java.util.Properties properties, int level, int splitId)
    {
        // For example, level 3 and splitId 1 read levels/3/1.properties.
        String name = "levels/" + level + "/" + splitId + ".properties";
        String errorLoad = "";
        java.io.InputStream is = null;
        try
        {
            is = Game.instance.getAssets().open(name);
        }
        catch (IOException e)
        {
            errorLoad += e.getMessage();
        }

        // An open failure is caught above, and its message is carried into the report.
        if (is == null) {
            reportError(null, "Error load property: " + name + " , " + errorLoad);
            return false;
        }
        try {
            properties.loadFromXML(is);
        }
        catch(Exception e)
        {
            reportError(e, "Error load property: " + name + " , " + e.getMessage());
            return false;
        }

        // The count includes any keys the caller had already put in properties, not only the keys
        // loaded here.
        if(properties.keySet().size() == 0)
       {
            reportError(null, "Error load property, zero count: " + name);
            return false;
        }
        return true;
    }

    /**
     * Sends one CRLF-separated report: device model, app version, build info and extraInfo, then
     * the stage, the current level's scene type and the exception with its stack trace, each when
     * present. error and stage may be null.
     */
    public static void reportError(Exception error, String stage) {
        String message = android.os.Build.MODEL + " , " + Game.getAppVersion() + " , " + Game.buildInfo + "\r\n" + extraInfo + "\r\n";

        if(stage != null)
            message += stage + "\r\n";
        // The scene type is added only when every link from mainScreen to currentLevel is present.
        if(Game.mainScreen!=null && Game.mainScreen.gameScene != null && Game.mainScreen.gameScene.currentLevel != null)
            message += Game.mainScreen.gameScene.currentLevel.sceneType + "\r\n";

        if(error != null) {
            message += error.getMessage() + "\r\n";
            java.lang.StackTraceElement[] stackTrace = error.getStackTrace();
            for (java.lang.StackTraceElement element : stackTrace) {
                message += element + "\r\n";
            }
        }

        Game.sendErrorReport(message, error);
    }

    public static String[] getQgameEntry(int i) {
        try {
            if (qgameLines != null)
            {
                if(i < qgameLines.length/2)
                    return new String[] { qgameLines[i*2], qgameLines[i*2+1] };
                else
                    return null;
            }
            java.io.InputStream is = Game.instance.getAssets().open("qgame.txt");
            java.lang.StringBuilder builder = new java.lang.StringBuilder();
            byte[] buffer = new byte[2048];
            int len;
            try {
                while ((len = is.read(buffer)) >= 0)
                    builder.append(new String(buffer, 0, len));
            } finally {
                is.close();
            }
            // Unlike levelLines, empty lines are kept here and count toward the pairing.
            qgameLines = builder.toString().split("\n");

            if(qgameLines != null)
            {
                if(i < qgameLines.length/2)
                    return new String[] { qgameLines[i*2], qgameLines[i*2+1] };
                else
                    return null;
            }
        }
        catch (IOException e)
        {
            System.err.println("Failed to open qgame asset txt file");
            e.printStackTrace();
        }
        return null;
    }
}
