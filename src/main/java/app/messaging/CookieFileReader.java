/*
 * Static helpers shared by the messaging code. Token, API key and website id are held in static
 * fields and packed into a request map. The advertising ID and its limit-ad-tracking flag are read
 * from Google Play services over a raw binder. Whole text files are read from and written to the
 * app files directory or an absolute path, and runtime permissions are checked. Callers must set
 * the static fields before buildMetaData, and must call fetchAdvertisingId off the main thread.
 */
package app.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.internal.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import app.ralterel.core.network.Logger;
import app.ralterel.core.task.TokenResult;
import app.ralterel.core.task.TokenServiceConnection;

public class CookieFileReader {

    /**
     * Shared by every caller. The fields are null until assigned, and websiteId defaults to 0.
     */
    public static String token;
    public static String apiKey;
    public static int websiteId;

    /**
     * Builds a fresh map on each call. An unset token or apiKey is stored as a null value, and an
     * unset websiteId becomes the string "0".
     */
    public static HashMap<String, String> buildMetaData() {
        HashMap<String, String> metaData = new HashMap<>();
        metaData.put("token_id",   token);
        metaData.put("api_key",    apiKey);
        metaData.put("website_id", String.valueOf(websiteId));
        // Only the keys are logged; the values hold the token and the api key
        Logger.debug("MetaData",metaData.keySet().toString());
        return metaData;

    }

    /**
     * The main-thread check comes first because the call later waits for the bound service's
     * binder. Two binder transactions then run in order: code 1 returns the ID string and code 2
     * returns the flag.
     */
    public static TokenResult fetchAdvertisingId(Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }

        // Requires the Play Store to be installed
        context.getPackageManager().getPackageInfo("com.android.vending", 0);

        TokenServiceConnection serviceConnection = new TokenServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // A false return skips the try block entirely and ends at the IOException below.
        if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            try {
                if (serviceConnection.bound) {
                    throw new IllegalStateException();
                }
                // Marks the connection as used, so a second pass over the same connection throws
                // above.
                serviceConnection.bound = true;
                // Waits here until the connection supplies the service binder.
                IBinder binder = serviceConnection.binderQueue.take();
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    binder.transact(1, data, reply, 0);
                    // Rethrows any exception the remote side wrote into the reply before the
                    // string is read.
                    reply.readException();
                    String advertisingId = reply.readString();

                    // The first pair is recycled and a fresh pair is obtained for the second call;
                    // the finally block recycles only this second pair.
                    reply.recycle();
                    data.recycle();

                    data = Parcel.obtain();
                    reply = Parcel.obtain();
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    data.writeInt(1);
                    binder.transact(2, data, reply, 0);
                    reply.readException();
                    // Any nonzero int means limit-ad-tracking is on.
                    boolean limitAdTrackingEnabled = 0 != reply.readInt();

                    return new TokenResult(advertisingId, limitAdTrackingEnabled);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            } finally {
                // Unbinding in finally releases the service even when a transaction or take()
                // throws.
                context.unbindService(serviceConnection);
            }
        }
        throw new IOException("Google Play connection failed");
    }

    /**
     * Appends the name to the files directory and returns the File whether it exists or not. The
     * file and parent directories are created only when create is true, and null is returned only
     * if that creation throws IOException.
     */
    public static File getOrCreateFile(@NonNull Context context, @NonNull String _fileName, boolean create) {
        String fullPath = Uri.fromFile(context
                .getFilesDir())
                .buildUpon()
                .appendPath(_fileName)
                .build()
                .getPath();

        File file = new File(fullPath);
        try {
            if(!file.exists() && create) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
        } catch (IOException e) {
            return null;
        }

        return file;
    }

    /**
     * Does the same as getOrCreateFile, but takes an absolute path instead of a name under the
     * files directory.
     */
    public static File getOrCreateFileAt(@NonNull String _fileAbsoluteName, boolean create) {
        File file = new File(_fileAbsoluteName);
        try {
            if(!file.exists() && create) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
        } catch (IOException e) {
            return null;
        }

        return file;
    }

    /**
     * Passes create false, so a missing file makes the stream constructor throw
     * FileNotFoundException and the method returns null. The bytes are decoded with the platform
     * default charset.
     */
    public static String readFile(@NonNull Context context, @NonNull String _fileName) {
        try (FileInputStream in = new FileInputStream(getOrCreateFile(context, _fileName, false))) {
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            return new String(bytes);
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Creates the file if needed and replaces its contents. On FileNotFoundException a retry
     * happens only when mkdirs and then createNewFile both return true; mkdirs returns false for
     * an existing directory. Other IOExceptions are swallowed, so the caller gets no signal.
     */
    public static void writeFile(@NonNull Context context, @NonNull String _fileName, @NonNull String data) {
        try (FileOutputStream out = new FileOutputStream(getOrCreateFile(context, _fileName, true))) {
            out.write(data.getBytes());
            out.flush();
        } catch (FileNotFoundException e) {
            File file = getOrCreateFile(context, _fileName, true);
            try {
                if(file.getParentFile().mkdirs() && file.createNewFile())
                    writeFile(context, _fileName, data);
            } catch (IOException ex) {
            }
        } catch (IOException e) {
        }
    }

    /**
     * Follows the same create, overwrite and retry rules as writeFile, for an absolute path.
     */
    public static void writeFileAt(@NonNull String _fileAbsoluteName, @NonNull String data) {
        try {
            FileOutputStream out = new FileOutputStream(getOrCreateFileAt(_fileAbsoluteName, true));
            out.write(data.getBytes());
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            File file = getOrCreateFileAt(_fileAbsoluteName, true);
            try {
                if(file.getParentFile().mkdirs() && file.createNewFile())
                    writeFileAt(_fileAbsoluteName, data);
            } catch (IOException ex) {
            }
        } catch (IOException e) {
        }
    }

    public static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        // Both checks throw NullPointerException on a null argument before the permission lookup.
        Context safeContext = Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(permission);
        return ContextCompat.checkSelfPermission(safeContext, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
