/*
 * Static logger that writes leveled lines into a ring of 1000 fixed-size slots in logPath and
 * keeps the next slot number as text in indexPath. Each call reads that counter and starts a
 * LogWriteThread for the slot. It then stores the counter plus one, wrapping back to 0. The
 * enabled flag switches every level off at once.
 */
package app.ralterel.core.network;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.messaging.CookieFileReader;

public class Logger {

    public static boolean enabled = true;
    public static String logPath = null;
    public static String indexPath = null;

    public static void debug(String tag, String content){
        if(!enabled) return;
        String level = "D";
        Logger.writeLog(tag,content,level);
    }

    public static void info(String tag, String content){
        if(!enabled) return;
        String level = "I";
        Logger.writeLog(tag,content,level);
    }

    public static void error(String tag, String content){
        if(!enabled) return;
        String level = "E";
        Logger.writeLog(tag,content,level);
    }

    public static void writeLog(String prTag, String prMessage, String level) {
        try {
            int tag_max_chars = 70;
            int msg_max_chars = 400;
            String tag = prTag;
            String message = prMessage;
            // Logging is a no-op until both logPath and indexPath are set.
            if(Logger.logPath == null) return;
            if(Logger.indexPath == null) return;
            // Tags are cut to 70 characters and messages to 399, so a 500-character message keeps
            // its first 399. Together with the 31-character prefix this fits the 500-byte slot.
            if(prTag.length() > tag_max_chars)
                tag = prTag.substring(0,tag_max_chars);
            if(prMessage.length() > msg_max_chars)
                message = prMessage.substring(0,msg_max_chars-1);
            String data = null;
            try{
                FileInputStream fis;
                // indexPath holds the slot counter as text; a missing or unreadable file starts at
                // slot 0.
                fis = new FileInputStream(CookieFileReader.getOrCreateFileAt(Logger.indexPath,false));
                byte[] buffer = new byte[fis.available()];
                fis.read(buffer);
                fis.close();
                data = new String(buffer);
                if(data.isEmpty()) data = null;
            }catch (FileNotFoundException ignore){

            } catch (IOException ignore) {}

            int line_no = 0;

            if(data != null && !data.equalsIgnoreCase("")){
                try {
                    // Text that is not a number falls back to slot 0.
                    line_no = Integer.parseInt(data);
                } catch (Exception ignore) {
                    line_no = 0;
                }
            }
            new LogWriteThread(tag,message,level,line_no).start();
            line_no++;

            if(Logger.indexPath == null) return;
            // A counter of 999 writes slot 999 and stores 0, so the 1001st line overwrites the
            // first.
            if(line_no == 1000) line_no = 0;
            // Turning logging off during a call leaves the counter unchanged even though the line
            // was written.
            if(!enabled) return;
            CookieFileReader.writeFileAt(Logger.indexPath,line_no+"");
        } catch (Exception ignore) {}
    }

}
