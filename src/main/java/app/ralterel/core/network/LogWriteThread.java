/*
 * Formats one log line on its own thread and writes it into a fixed 500-byte slot of the log file,
 * at byte offset slot times 500. This lets the file act as a ring of records indexed by Logger's
 * counter. Each line is padded with spaces to fill its slot, so writing a slot overwrites all of
 * the older record there.
 */
package app.ralterel.core.network;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import app.messaging.CookieFileReader;

public class LogWriteThread extends Thread{
    public final String tag;
    public final String message;
    public final String level;
    public int slot;
    public LogWriteThread(String tag, String message, String level, int slot) {
        this.tag = tag;
        this.message = message;
        this.level = level;
        this.slot = slot;
    }
    @Override
    public void run(){
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String dateFormatted = sdf.format(date);
        String theMessage = "\n"+dateFormatted+" - "+this.level+"/"+this.tag+": "+this.message;
        int tag_max_chars = 70;
        int msg_max_chars = 400;
        int str_bytes = 500;
        // Padding runs when either length is under its limit. The prefix is 31 characters plus tag
        // and message (newline, 23-character date, " - ", one-letter level, "/", ": "), and the
        // array holds 469 minus tag and message. For tag 10 and message 50 that is 91 plus 409
        // spaces, which makes 500 characters.
        if(this.tag.length() < tag_max_chars || this.message.length() < msg_max_chars) {
            int bytes_all_chars = this.tag.length() + this.message.length();
            int offset = 8 + 8 + 8 + 5 + 1;
            int spaces = str_bytes - (bytes_all_chars + offset);
            char[] sp_array = new char[spaces - 1];
            Arrays.fill(sp_array,' ');
            String spString = new String(sp_array);
            theMessage = theMessage.concat(spString);
        }
        try (RandomAccessFile raf = new RandomAccessFile(CookieFileReader.getOrCreateFileAt(Logger.logPath,false), "rw")) {
            // Slot 3 starts at byte 1500; "rw" creates the file if needed and leaves other slots
            // untouched.
            raf.seek(this.slot*str_bytes);
            // getBytes uses the platform charset, so non-ASCII text takes more bytes; the record is
            // cut at the slot size so that it never spills into the next slot.
            byte[] record = theMessage.getBytes();
            raf.write(record, 0, Math.min(record.length, str_bytes));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
