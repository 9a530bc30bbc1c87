/*
 * Copies the bundled "configuration" asset tree into the app's files directory on a background
 * thread, and skips the copy when a boot marker file already records the current
 * FrameworkHostService.statusText. initialize reads the marker and calls copyFileOrDir, which
 * walks the asset tree and hands each leaf to copyFile. It then rewrites the marker only if the
 * static copyFailed flag stayed false. The flag is shared by all threads and is reset at the start
 * of each install pass, so overlapping initialize calls affect each other's result.
 */
package com.dortatix.framework.kernel;

import android.content.Context;
import android.content.res.AssetManager;

import com.dortatix.frameworkhost.FrameworkHostService;

import app.bridge.Promise;

import app.logging.LogUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InstallAgent {
    /**
     * Set by copyFile when opening, reading or writing fails, and reset per pass by initialize; it
     * is checked after copying to decide whether the boot marker may be written, and volatile
     * because it is written and read on the install thread.
     */
    private static volatile boolean copyFailed = false;

    /**
     * Streams one asset to baseDir/fileName in 1 KB chunks. fileName keeps its asset-relative
     * path, so "configuration/a.json" becomes baseDir/configuration/a.json, and the parent
     * directory must already exist; copyFileOrDir creates it before recursing. Errors are logged
     * and recorded, not thrown.
     */
    public static void copyFile(Context ctx, String fileName, String baseDir) {
        AssetManager assetManager = ctx.getAssets();

        InputStream input = null;
        OutputStream output = null;

        try {
            // input file
            input = assetManager.open(fileName);

            // output file
            String instDir = baseDir + "/" + fileName;
            output = new FileOutputStream(instDir);

            // stream the copy file
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream; only the first read bytes of the buffer are
            // filled, so write uses that count.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                output.flush();
            }

            // close the streams
            input.close();
            output.close();
        } catch (Exception e) {
            // copy failures are recorded so the boot marker is not written
            copyFailed = true;
            LogUtil.logDebugAlt("[InstallAgent] (copyFile) Failed to copy " + fileName + ": " + e);
        }
        finally {
            // release the streams
            if (output != null) {
                // Closing here releases the streams when an exception skipped the closes in the
                // try block.
                try {
                    output.close();
                } catch (IOException e) {
                    LogUtil.logDebugAlt("[InstallAgent] (copyFile) Failed to close OutputStream: " + e);
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LogUtil.logDebugAlt("[InstallAgent] (copyFile) Failed to close InputStream: " + e);
                }
            }
        }
    }

    /**
     * AssetManager.list returns no entries for a plain file, which is copied directly, while a
     * directory is created under baseDir and each child is visited with its path joined by "/".
     * For example, "configuration" holding "a.json" and "sub" yields baseDir/configuration/a.json
     * and recurses into configuration/sub.
     */
    public static void copyFileOrDir(Context ctx, String filePath, String baseDir) {
        AssetManager assetManager = ctx.getAssets();

        String assets[];
        try {
            // An IOException from list does not set copyFailed, so the marker can still be written
            // afterwards.
            assets = assetManager.list(filePath);
            if (assets.length == 0) {
                copyFile(ctx, filePath, baseDir);
            } else {
                String fullPath = baseDir + "/" + filePath;
                File dir = new File(fullPath);

                if (!dir.exists())
                    dir.mkdirs();

                for (int i = 0; i < assets.length; ++i) {
                    copyFileOrDir(ctx, filePath + "/" + assets[i], baseDir);
                }
            }
        } catch (IOException e) {
            // listing failures are ignored
        }
    }

    /**
     * Returns at once; all file work runs on a new thread, and the Promise is completed from that
     * thread.
     */
    public static Promise initialize(final Context ctx) {
        final Promise promise = new Promise();

                        new Thread(new Runnable() {
                            public void run() {
                                FileReader reader = null;
                                BufferedReader buffer = null;
                                FileWriter writer = null;
                                BufferedWriter outBuffer = null;
                                boolean doInstall = true;

                                // The marker holds the statusText of the last complete install; a
                                // missing marker is created empty and leaves doInstall true.
                                File boot = new File(ctx.getFilesDir().getAbsolutePath() + "/boot");
                                if (boot.exists()) {
                                    try {
                                        reader = new FileReader(boot);
                                        buffer = new BufferedReader(reader);

                                        // readLine returns null for an empty marker, and
                                        // equalsIgnoreCase(null) is false, so a non-empty
                                        // statusText then triggers an install.
                                        String equality = buffer.readLine();
                                        buffer.close();
                                        reader.close();

                                        // Install only when statusText is non-empty and differs,
                                        // ignoring case, from the stored line; an empty statusText
                                        // with an existing marker skips the copy, and a read error
                                        // leaves doInstall true.
                                        if (!FrameworkHostService.statusText.isEmpty() && !FrameworkHostService.statusText.equalsIgnoreCase(equality)) {
                                            doInstall = true;
                                        } else {
                                            doInstall = false;
                                        }
                                    } catch (IOException e) {
                                        // Nothing to do
                                    } finally {
                                        try {
                                            if(reader != null)
                                                reader.close();
                                            if(buffer != null)
                                                buffer.close();
                                        } catch (Exception e) {
                                            LogUtil.logDebugAlt("[InstallAgent] (initialize) Failed to close steams1: " + e);
                                        }
                                    }
                                } else {
                                    try {
                                        boot.createNewFile();
                                    } catch (IOException e) {
                                        // Nothing to do
                                    }
                                }

                                if(doInstall) {
                                    // Reset before copying so a failure from an earlier pass does
                                    // not block this pass's marker.
                                    copyFailed = false;
                                    String components[] = {"configuration"};
                                    for (int i = 0; i < components.length; i++) {
                                        InstallAgent.copyFileOrDir(ctx, components[i], ctx.getFilesDir().getAbsolutePath());
                                    }

                                    try {
                                        // Writing the marker only after a complete copy means the
                                        // next start retries the install after any copy failure.
                                        if (!copyFailed && !FrameworkHostService.statusText.isEmpty()) {
                                            // append false replaces the previous marker contents
                                            // instead of adding a second line.
                                            writer = new FileWriter(boot, false);
                                            outBuffer = new BufferedWriter(writer, FrameworkHostService.statusText.length());

                                            outBuffer.write(FrameworkHostService.statusText);
                                            outBuffer.close();
                                            writer.close();
                                        }
                                    } catch (Exception e) {
                                        // Nothing to do
                                    } finally {
                                        try {
                                            if(outBuffer != null)
                                                outBuffer.close();
                                            if(writer != null)
                                                writer.close();
                                        } catch (Exception e) {
                                            LogUtil.logDebugAlt("[InstallAgent] (initialize) Failed to close steams2: " + e);
                                        }
                                    }
                                }

                                // Reached after both successful and failed copies, so callers only
                                // learn that the pass has finished.
                                promise.succeed(null);
                            }
                        }).start();
        return promise;
    }
}
