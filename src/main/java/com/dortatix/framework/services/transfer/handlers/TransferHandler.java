/*
 * Streams one transfer item, identified by id, name and size, to and from files in fixed-size
 * framed chunks. Receiving runs prepareFileOutputStream to open the buffered stream dos,
 * writeChunksFromSocket per frame to append its payload, and closeOutputStream to flush and check
 * the length; a frame written before a successful prepare gets GeneralError because dos is still
 * null. Sending opens the file with getReadStream and passes it to writeStreamToSocket, which
 * sends header-plus-payload frames and reports through an EventCallback. The static
 * transferCanceled flag halts every handler's sending, shouldStopWritingChunks only this one's.
 */
package com.dortatix.framework.services.transfer.handlers;

import android.content.Context;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.storage.Storage;
import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.framework.services.transfer.TransferLink;
import com.dortatix.framework.services.transfer.TransferableContentItemStatus;

import app.bridge.Promise;
import app.logging.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.zeromq.ZMQ;

import org.json.JSONObject;

public abstract class TransferHandler {
    public static final long DEFAULT_BUFFER_SIZE = 1024*64; // Send buffer size
    /**
     * Header bytes assumed per frame: getNumberOfChunks subtracts it from each chunk's capacity,
     * and writeChunksFromSocket skips that many bytes at the start of each received frame.
     */
    public static final long ADDITIONAL_LENGTH = 38;
    /**
     * Static and volatile, so one assignment from any thread ends the send loop of every handler
     * instance at its next check.
     */
    public static volatile boolean transferCanceled = false;
    public DataOutputStream dos;
    /**
     * Checked before each read in writeStreamToSocket; set through setShouldStopWritingChunks to
     * end only this handler's sending.
     */
    public boolean shouldStopWritingChunks;
    public String id;
    public String name;
    public long size;
    public TransferHandler(String id, String name, long size)
    {
        this.id = id;
        this.name = name;
        this.size = size;
    }

    public static boolean canTransferBatches() {
        return false;
    }

    public int getNumberOfChunks() {
        long remaining = getSize();
        // With 65498 payload bytes per chunk (65536 minus 38), any size up to 65498, including 0,
        // takes this early return and gives one chunk.
        if (ADDITIONAL_LENGTH + remaining <= DEFAULT_BUFFER_SIZE) {
            return 1;
        }
        // Each chunk carries ADDITIONAL_LENGTH header bytes besides the payload
        int chunks = 0;
        // Example: a size of 100000 leaves 34502 after the first subtraction of 65498, and the
        // second takes it below zero, so two chunks.
        while (remaining > 0) {
            remaining -= DEFAULT_BUFFER_SIZE - ADDITIONAL_LENGTH;
            chunks++;
        }
        return chunks;
    }

    public abstract String getFilePath() throws Exception;

    public TransferableContentItemStatus writeChunksFromSocket(Context context, byte[] socketData) {
        try {
            if (socketData == null || this.dos == null) {
                return TransferableContentItemStatus.GeneralError;
            }
            // Each received frame begins with ADDITIONAL_LENGTH header bytes, which are dropped; a
            // frame of 65536 bytes adds 65498 bytes to the file.
            this.dos.write(socketData, (int) ADDITIONAL_LENGTH, (int) (socketData.length - ADDITIONAL_LENGTH));
        } catch (Exception e) {
            LogUtil.logError("[TransferHandler] (writeChunksFromSocket) Exception: " + e);
            try {
                // After a write failure the Storage service is asked about the payload size, and a
                // true answer turns the failure into InsufficientStorage; this call blocks until
                // the service replies.
                if (isStorageFull(context, (int) (socketData.length - ADDITIONAL_LENGTH))) {
                    LogUtil.logError("[TransferHandler] (writeChunksFromSocket) Storage is full");
                    return TransferableContentItemStatus.InsufficientStorage;
                }
                return TransferableContentItemStatus.GeneralError;
            } catch (Exception exception) {
                LogUtil.logError("[TransferHandler] (writeChunksFromSocket) Exception2 failed to get device storageInfo: " + exception);
                return TransferableContentItemStatus.GeneralError;
            }
        }
        return TransferableContentItemStatus.Ok;
    }

    public boolean prepareFileOutputStream(String destinationPathWithFileName) {
        FileOutputStream fos = null;
        try {
            // The directory part is everything before the last slash; a path without one makes
            // substring throw, which is caught and yields false.
            String localUniquePathWithoutFilename = destinationPathWithFileName.substring(0, destinationPathWithFileName.lastIndexOf("/"));
            File dir = new File(localUniquePathWithoutFilename);
            File file = new File(destinationPathWithFileName);
            if (!dir.exists())
                dir.mkdirs();
            // An existing file is deleted and recreated so the transfer starts from an empty file.
            if (file.exists()) {
                LogUtil.logError("[TransferHandler] (prepareFileOutputStream) file already exists, rewriting " + destinationPathWithFileName);
                file.delete();
            }
            file.createNewFile();
            fos = new FileOutputStream(destinationPathWithFileName);
            setDataOutputStream(fos);
        } catch (Exception e) {
            LogUtil.logError("[TransferHandler] (prepareFileOutputStream) Exception: " + e);
        }
        // True only when the FileOutputStream opened; the results of mkdirs and createNewFile are
        // not checked, so a missing directory shows up as an exception and gives false.
        return fos != null;
    }

    public DataOutputStream getDataOutputStream() {
        return this.dos;
    }

    private void setDataOutputStream(FileOutputStream fos) {
        // Writes are buffered, so bytes can sit in memory until closeOutputStream flushes them; a
        // size check before that would see a short file.
        this.dos = new DataOutputStream(new BufferedOutputStream(fos));
    }

    public FileInputStream getReadStream(String filePath) throws FileNotFoundException {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                return new FileInputStream(file);
            }
        } catch (FileNotFoundException e) {
            // Only the open-file-limit message is retried: the thread sleeps two seconds and calls
            // itself again, recursing for as long as that message recurs. Any other
            // FileNotFoundException, and a path that does not exist, fall through to the throw
            // below.
            if (e.getMessage() != null && e.getMessage().contains("Too many open files")) {
                try {
                    LogUtil.logError("Too many open files: Thread waits 2 sec");
                    Thread.sleep(2000);
                } catch (Exception exception) {
                    LogUtil.logError("[TransferHandler] (getReadStream) failed to wait on thread " + exception);
                }
                return getReadStream(filePath);
            }
        }
        LogUtil.logError("[TransferHandler] (getReadStream) File not found in the provided path: " + filePath);
        throw new FileNotFoundException("File not found in the provided path: " + filePath);
    }

    /**
     * This closes fis in every case, so callers must not reuse it. The loop exits on a global
     * cancel, on the per-handler stop flag, once fileChunkSize bytes have been read, or at end of
     * file. Each of
     * these exits reports Ok through onDone.
     */
    public TransferableContentItemStatus writeStreamToSocket(FileInputStream fis, long fileChunkSize, int chunkIndex, String capsuleHeader, ZMQ.Socket socket, EventCallback eventCallback) {
        BufferedInputStream bis = null;
        DataInputStream is = null;
        try {
            // The chunk index goes into the header in hex, so chunk 26 is written as 1a.
            String chunkIndexHex = Integer.toHexString(chunkIndex);
            TransferLink.ChunkIndicator indicator = TransferLink.ChunkIndicator.D;
            byte[] header = TransferHandlerUtils.getCombinedByteArray(chunkIndexHex, capsuleHeader, "D", null);
            int headerLength = header.length;
            // The header stays at the start of the buffer; each read fills the space after it
            byte[] buffer = new byte[(int) DEFAULT_BUFFER_SIZE];
            System.arraycopy(header, 0, buffer, 0, headerLength);
            bis = new BufferedInputStream(fis);
            is = new DataInputStream(bis);
            while (!transferCanceled && !shouldStopWritingChunks && fileChunkSize > 0) {
                // Each read is capped by both the bytes left for this chunk and the room after the
                // header: with a 38-byte header and fileChunkSize 100000, the first read asks for
                // up to 65498 bytes and the next for the remaining 34502.
                int read = is.read(buffer, headerLength, (int) Math.min(fileChunkSize, DEFAULT_BUFFER_SIZE - headerLength));
                if (read < 0) {
                    break;
                }
                fileChunkSize -= read;
                // Called with no data once per read, before the send, as a progress tick; the
                // bytes themselves go straight to the socket.
                eventCallback.onChunkAvailable(null, 0);
                // A failed send is only logged and the loop goes on, so that frame's bytes are
                // still subtracted from fileChunkSize.
                if (!socket.send(buffer, 0, read + headerLength, 0)) {
                    LogUtil.logError("[TransferHandler] (writeStreamToSocket) sent failed");
                }
            }
            is.close();
        } catch (Exception e) {
            LogUtil.logError("[TransferHandler] (writeStreamToSocket) Exception: " + e);
            // On an exception the caller gets onError and GeneralError, and onDone is not called.
            eventCallback.onError(e.toString());
            return TransferableContentItemStatus.GeneralError;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    LogUtil.logError("[TransferHandler] (writeStreamToSocket) failed to close fileInputStream: " + e);
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    LogUtil.logError("[TransferHandler] (writeStreamToSocket) failed to close bis: " + e);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtil.logError("[TransferHandler] (writeStreamToSocket) failed to close is: " + e);
                }
            }
        }
        eventCallback.onDone(TransferableContentItemStatus.Ok);
        return TransferableContentItemStatus.Ok;
    }

    public abstract boolean shouldWriteToSocket();

    public abstract boolean shouldReadFromSocket();

    public abstract Transfer.SupportedTypes getHandlerContentType();

    public TransferableContentItemStatus closeOutputStream(Context context, long size, String filePath) {
        // Flushing first moves buffered bytes into the file before it closes; a close failure is
        // only logged, and the size check still decides the result.
        if (this.dos != null) {
            try {
                this.dos.flush();
                this.dos.close();
            } catch (IOException e) {
                LogUtil.logError("[TransferHandler] (closeOutputStream) failed to close outputStream: " + e);
            }
        }
        // TransferHandlerUtils.isFileMatchingSize decides the result, so a clean close alone does
        // not give Ok.
        return TransferHandlerUtils.isFileMatchingSize(filePath, size) ? TransferableContentItemStatus.Ok : TransferableContentItemStatus.GeneralError;
    }

    public abstract JSONObject getItemJsonObject() throws Exception;

    public abstract boolean hasWritePermission(Context context);

    public boolean removeFileFromDevice(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                // True only when the file existed and was deleted; a missing file gives false just
                // as a failed delete does.
                return file.delete();
            }
        } catch (Exception e) {
            LogUtil.logError("[TransferHandler] (removeFileFromDevice) Exception: " + e);
        }
        return false;
    }

    /**
     * Both default to off: no in-file progress is reported and its value is 0.
     */
    public boolean shouldSendInFileProgress() { return false; };

    public long getInFileProgress() { return 0; };

    public abstract TransferableContentItemStatus writeContentItem(Context context) throws Exception;

    /**
     * There is no timeout on the wait: the calling thread blocks until the service answers. It
     * reads false if no Storage service exists, it fails, or the wait is interrupted.
     */
    private boolean isStorageFull(Context context, int fileSize) {
        boolean isStorageFull = false;
        ServiceManager.ServiceName serviceName = ServiceManager.ServiceName.Storage;
        Storage storageService = (Storage) ServiceManager.getService(serviceName.name().toLowerCase());
        if (storageService != null) {
            // A one-element array lets the anonymous callbacks hand their answer back, and the
            // latch holds this thread until either callback counts it down.
            final boolean[] result = {false};
            final CountDownLatch latch = new CountDownLatch(1);
            // Storage takes megabytes; a part of one counts as a whole one.
            storageService.isStorageFull(context, (fileSize + (1 << 20) - 1) >> 20)
                    .onSuccess(new Promise.Callback() {
                        @Override
                        public void onTrigger(Object value) {
                            result[0] = (boolean) value;
                            latch.countDown();
                        }
                    }).onFailure(new Promise.Callback() {
                        @Override
                        public void onTrigger(Object value) {
                            latch.countDown();
                        }
                    });
            try {
                latch.await();
            } catch (InterruptedException e) {
                LogUtil.logError("[TransferHandler] (isStorageFull) Failed to wait for latch, Exception: " + e);
            }
            isStorageFull = result[0];
        }
        return isStorageFull;
    }

    /**
     * Builds a new array of additionalBytes followed by the first len bytes of byteArray and
     * passes its full length, so 38 extra bytes and len 100 give a 138-byte callback.
     */
    private void onChunkAvailableAppendAdditionalBytesAndSend(byte[] additionalBytes, byte[] byteArray, int len, EventCallback eventCallback) {
        byte[] byteToCallback = new byte[len + additionalBytes.length];
        System.arraycopy(additionalBytes, 0, byteToCallback, 0, additionalBytes.length);
        System.arraycopy(byteArray, 0, byteToCallback, additionalBytes.length, len);
        eventCallback.onChunkAvailable(byteToCallback, len + additionalBytes.length);
    }

    public void setShouldStopWritingChunks(boolean shouldStopWritingChunks) {
        this.shouldStopWritingChunks = shouldStopWritingChunks;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Receives the outcome of writeStreamToSocket: onChunkAvailable once per read, then either
     * onDone with Ok or onError with the exception text.
     */
    public static abstract class EventCallback {
        public abstract void onDone(TransferableContentItemStatus status);

        public abstract void onChunkAvailable(byte[] data, int length);

        public abstract void onError(String message);
    }
}
