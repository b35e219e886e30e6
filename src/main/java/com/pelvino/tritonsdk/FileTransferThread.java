/*
 * Runs one file upload or download on its own thread: run validates an upload's file, posts a
 * multipart request to the transfer's media URL, and reports the outcome to the listener as
 * Complete or Failed. postRequest builds the connection and body through writeMultipartBody, which
 * streams the file for uploads, then either saves the response to disk with saveDownloadedFile or
 * parses it with handleUploadResponse; on success each path sets the transfer state to
 * "completed". The static byte counters are shared by all threads and changed under the class
 * lock, while the volatile cancelled flag lets another thread stop the copy loops. setListener
 * must be called before the thread starts, since the listener is used without a null check.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

final class FileTransferThread extends Thread {
    private static final String tag = FileTransferThread.class.getSimpleName();
    /**
     * Totals over all threads; changed only inside blocks synchronized on the class.
     */
    protected static long uploadedBytes = 0;
    protected static long downloadedBytes = 0;
    private final FtTransfer transfer;
    private FileTransferListener listener;
    private final boolean isUpload;
    private String errorMessage = null;
    /**
     * Set from another thread by cancel; checked before connecting, on each pass of the copy
     * loops, and after the response.
     */
    private volatile boolean cancelled = false;

    /**
     * The direction text fixes isUpload once; any value other than "upload" is treated as a
     * download.
     */
    public FileTransferThread(FtTransfer transfer) {
        this.transfer = transfer;
        isUpload = transfer.getDirection().equals("upload");
    }

    /**
     * Returns the HTTP status, or -1 when cancelled or when an exception occurs before the status
     * is read; failures leave a message in errorMessage.
     */
    private int postRequest(String trackerUrl, boolean isUpload) {
        int responseCode = -1;
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        try {
            String responseMessage = "";
            if (cancelled) {
                return responseCode;
            }

            // While the account is busy the URL gets the common parameters: a guest swaps the
            // upload script name, a '?' is added if missing, and an '&' separates them from
            // existing params; e.g. "h/up.php?a=1" becomes "h/up.php?a=1&" followed by the params.
            if(MocaImpl.account.busy) {
                if(MocaImpl.account.guest.isOn) {
                    trackerUrl = trackerUrl.replace("UploadFile.php", "NewUploadFile.php");
                }
                if (!trackerUrl.contains("?")) {
                    trackerUrl += "?";
                }

                StringBuilder builder = new StringBuilder();
                RequestBuilder.appendCommonParams(builder, false);
                if (trackerUrl.contains("=")) {
                    trackerUrl += "&";
                }

                trackerUrl += builder.toString();
            }
            URL url = new URL(trackerUrl);

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            dos = writeMultipartBody(conn);
            // Counts the whole multipart body, file bytes included, before the response is read.
            synchronized (FileTransferThread.class) {
                uploadedBytes += dos.size();
            }

            responseCode = conn.getResponseCode();
            responseMessage = conn.getResponseMessage();
            // A 200 is saved to disk only for a download with a message id; every other 200 is
            // parsed as a key/value result.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (!this.isUpload && transfer.hasMessageId()) {
                    saveDownloadedFile(conn);
                } else {
                    String result = readResponseBody(conn);
                    handleUploadResponse(result);
                }
            } else if(!TextUtils.isEmpty(responseMessage)){
                errorMessage = responseMessage;
            }

            // a cancelled transfer reports no response code
            if (cancelled) {
                responseCode = -1;
            }

            dos.flush();
            return responseCode;
        } catch (MalformedURLException e) {
            errorMessage = "Error - Check the url";
        } catch (Exception e) {
            errorMessage = (e instanceof SocketTimeoutException) ? "Error - Connect timed out" : "Error - Unknown";
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return responseCode;
    }

    /**
     * Writes the request body and returns the still-open stream for the caller to count and close.
     * Without a message id the body is a boundary, a downloadfile header for downloads, then one
     * "itemId##contentId" line. A download with a message id sends an empty body. An upload writes
     * an optional extra field (extn for doc share, custompic, or username for a greeting), the
     * uploadedfile part header, the raw file bytes and a closing boundary line.
     */
    private DataOutputStream writeMultipartBody(HttpURLConnection conn) throws IOException {
        final String boundary = "---------------------------14737809831466499882746641449";
        final String prefix = "--";
        final String newLine = "\r\n";
        String info = null;
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
        if(!transfer.hasMessageId()) {
            dos.writeBytes(String.format("%s%s%s", newLine, prefix, boundary));
            dos.writeBytes(newLine);
            if(!isUpload) {
                dos.writeBytes("Content-Disposition: form-data;name=\"downloadfile\"" + newLine + newLine);
            }
            info = String.format("%s##%s%s", transfer.getItemId(), transfer.getContentId(), newLine);
        } else {
            if (!isUpload) {
                return dos;
            }
            dos.writeBytes(String.format("%s%s%s", newLine, prefix, boundary));
            dos.writeBytes(newLine);
            if (transfer.isDocShare()) {
                dos.writeBytes(String.format("Content-Disposition: form-data;name=\"extn\"%s%s", newLine + newLine, transfer.getDocShareId()));
                dos.writeBytes(String.format("%s%s%s", newLine, prefix, boundary));
                dos.writeBytes(newLine);
                // The doc share filename joins item id and doc share id with a dot, e.g. item 42
                // and id 7 give filename=42.7.
                info = String.format(
                        "Content-Disposition: form-data;name=\"uploadedfile\"; filename=%s%s",
                        transfer.getItemId() + "." + transfer.getDocShareId(), newLine
                );
            } else if (transfer.customPicture) {
                dos.writeBytes(String.format("Content-Disposition: form-data;name=\"custompic\"%strue", newLine + newLine));
                dos.writeBytes(String.format("%s%s%s", newLine, prefix, boundary));
                dos.writeBytes(newLine);
                info = String.format(
                        "Content-Disposition: form-data;name=\"uploadedfile\"; filename=%s%s",
                        transfer.getItemId(), newLine
                );
            } else if (transfer.vmGreeting) {
                dos.writeBytes(String.format("Content-Disposition: form-data;name=\"username\"%s%s", newLine + newLine, MocaImpl.account.getUserId()));
                dos.writeBytes(String.format("%s%s%s", newLine, prefix, boundary));
                dos.writeBytes(newLine);
                info = String.format(
                        "Content-Disposition: form-data;name=\"uploadedfile\"; filename=%s%s",
                        transfer.getItemId(), newLine
                );
            } else {
                info = String.format(
                        "Content-Disposition: form-data;name=\"uploadedfile\"; filename=%s%s",
                        transfer.getItemId(), newLine
                );
            }
            dos.writeBytes(info);
            dos.writeBytes("Content-Type: application/octet-stream" + newLine + newLine);
            writeFileContent(dos);
            info = String.format("%s%s%s%s", newLine, prefix, boundary, newLine);
        }
        dos.writeBytes(info);
        return dos;
    }

    /**
     * Copies the file in reads of at most 16 KB, each sized by what the stream still reports
     * available, and stops once the count reaches the size seen at the start. Progress goes to the
     * listener at 0, then at most every 100 ms and only after the step counter has moved, then
     * once more with the final count. A cancel stops the copy early, so fewer bytes than the file
     * size are sent.
     */
    private void writeFileContent(DataOutputStream dos) throws IOException {
        int bytesAvailable;
        int bufferSize;
        byte[] buffer;
        long totalBytesRead = 0;
        long lastBytesDone = -1;
        long startTime;
        long interval;
        long advance;
        FileInputStream fileInputStream = new FileInputStream(transfer.getFilePath());
        try {
            bytesAvailable = fileInputStream.available();
            advance = FtFileUtils.chunkSizeFor(bytesAvailable);
            interval = bytesAvailable/advance;
            startTime = System.currentTimeMillis();
            // An empty file gives a zero-length buffer, so the first read returns 0 and the loop
            // never runs.
            bufferSize = Math.min(bytesAvailable, 16 * 1024);
            buffer = new byte[bufferSize];

            listener.onMocaFtStatus(transfer, 0, bytesAvailable);
            long bytesRead;
            int advances = 0;
            while ((bytesRead = fileInputStream.read(buffer, 0, bufferSize)) > 0) {
                if(cancelled) {
                    break;
                }
            
                totalBytesRead += bytesRead;
                dos.write(buffer, 0, (int) bytesRead);
                dos.flush();
                bufferSize = Math.min(fileInputStream.available(), 16 * 1024);

                long endTime = System.currentTimeMillis();
                long timeElapsed = endTime - startTime;
                // advances grows by at most one per read, whenever advance*advances is below the
                // bytes read; e.g. with advance 1000, one 16384-byte read moves it from 0 to 1, so
                // each report needs both the time gap and a new step since the last one.
                if (timeElapsed > 100 && advances != lastBytesDone) {
                    startTime = System.currentTimeMillis();
                    listener.onMocaFtStatus(transfer, totalBytesRead, bytesAvailable);
                    lastBytesDone = advances;
                }
            
                // move to the next progress step once enough bytes have passed
                if(advance * advances < totalBytesRead) {
                    advances++;
                }
                if(bytesAvailable <= totalBytesRead) {
                    break;
                }
            }
        } finally {
            fileInputStream.close();
        }
        listener.onMocaFtStatus(transfer, totalBytesRead, bytesAvailable);
    }

    /**
     * An empty body marks the transfer errorunknown_empty. Otherwise newlines are removed and the
     * text is parsed as key/value pairs; a success status either records a built URL as the
     * message id or, with a success message, finishes the transfer, and any other status sets
     * errorunknown_ plus the message (a missing one gives "errorunknown_null"). Parse errors are
     * swallowed and leave the state as it was.
     */
    private void handleUploadResponse(String responseBody) {
        if(TextUtils.isEmpty(responseBody)) {
            transfer.setState("errorunknown_empty");
            return;
        }

        try {
            String json = responseBody.trim();
            json = json.replace("\n", "");
            if(TextUtils.isEmpty(json)) {
                return;
            }

            HashMap<String, String> map = TritonXmlParser.parseKeyValues(MocaCommon.ServerCommand.NONE, false, json);
            String status = map.get("status");
            String message = map.get("message");
            if(status != null && status.equals("success")) {
                if(!transfer.hasMessageId() && transfer.isGetUrl()) {
                    String url = map.get("url");
                    // Upload swaps the script name inside the media URL for the returned value;
                    // download strips it and adds a link parameter, e.g. media
                    // "h/downloadfile.php", url "f.php" and item 42 give "h/f.php?link=42".
                    if(isUpload) {
                        String target = transfer.getMediaId();
                        url = target.replace("uploadfile.php", url);
                    } else {
                        url = String.format(
                                "%s%s?link=%s",
                                transfer.getMediaId().replace("downloadfile.php", ""),
                                url, transfer.getItemId()
                        );
                    }

                    transfer.setMessageId(url);
                    transfer.setState("uploadurlfound");
                } else if("file_upload_success".equals(message)
                            || "file_download_success".equals(message)) {
                        
                    if(message.equals("file_upload_success")) {
                        if (transfer.isDocShare()) {
                            String totalSlides = map.get("slidecount");
                            // The slide count becomes the end position, with 0 passed as the parse
                            // fallback.
                            transfer.setEndPos(StringUtils.parseInt(totalSlides, 0));
                        } else if (transfer.customPicture) {
                            String localFile;
                            if (transfer.hasThumbnailUrl()) {
                                localFile = FtFileUtils.getCustomPicGPath(transfer.getThumbnailUrl(), true);
                            } else {
                                localFile = FtFileUtils.getCustomPicPath(true);
                            }

                            // The uploaded picture is copied to the local custom picture path, and
                            // the transfer points at the copy only if the copy succeeds.
                            if(FtFileUtils.copyFile(transfer.getFilePath(), localFile)) {
                                transfer.setFilePath(localFile);
                                transfer.setFileName(FtFileUtils.getFileName(localFile));
                            }
                        }
                    }
                    transfer.setState("completed");
                } else {
                    //don't change state to prevent duplicate errors/changes
                }
            } else {
                transfer.setState("errorunknown_" + message);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Saves the response body to a path chosen from the transfer's flags and category, reporting
     * progress at most every 750 ms with the same step rule as uploads. A missing content length
     * (-1) stops before any file is made. The declared length is added to downloadedBytes up
     * front, and the transfer is marked completed only when exactly that many bytes were read, so
     * a cancelled or short download keeps its earlier state.
     */
    private void saveDownloadedFile(HttpURLConnection conn) throws IOException {
        int bufferSize = 16 * 1024;
        byte[] buffer = new byte[bufferSize];

        FileOutputStream fileOutputStream;
        InputStream inputStream = null;
        long totalBytesRead = 0;
        long startTime;
        long lastBytesDone = -1;
        long interval;
        long advance;

        long fileSize = conn.getContentLength();
        if(fileSize == -1) {
            errorMessage = "File not available or file size is zero";
            return;
        } else {
            synchronized (FileTransferThread.class) {
                downloadedBytes += fileSize;
            }
        }

        advance = FtFileUtils.chunkSizeFor(fileSize);
        interval = fileSize/advance;
        startTime = System.currentTimeMillis();

        transfer.setTimestamp(System.currentTimeMillis());
        String localFile;
        if(transfer.customPicture) {
            if(transfer.hasThumbnailUrl()) {
                localFile = FtFileUtils.getCustomPicGPath(transfer.getThumbnailUrl(), true);
            } else if(MocaImpl.isCurrentUser(transfer.getPreviewUrl())) {
                localFile = FtFileUtils.getCustomPicPath(true);
            } else {
                localFile = FtFileUtils.getCustomPicBPath(transfer.getPreviewUrl(), true);
            }
        } else if(transfer.myStatus) {
            localFile = FtFileUtils.getCacheDir();
        } else {
            switch(transfer.getCategory()) {
                case Picture:
                    localFile = FtFileUtils.getImagesPath();
                    break;
                case Audio:
                    localFile = FtFileUtils.getAudiosPath();
                    break;
                case Video:
                    localFile = FtFileUtils.getVideosPath();
                    break;
                case DocShare:
                    localFile = FtFileUtils.getDocSharePath();
                    break;
                default:
                    localFile = FtFileUtils.getDocsPath();
                    break;
            }
        }
        
        // Keeps the directory so names built from transfer fields can be checked to stay inside
        // it.
        String baseFolder = localFile;
        boolean namedFromTransfer = false;
        if(transfer.isDocShare()) {
            localFile += transfer.getItemId()+"slide"+transfer.getStartPos() + ".png";
            namedFromTransfer = true;
        } else if(!transfer.customPicture){
            String ext = "";
            // Thumbnails of non-picture content are saved as png; e.g. item 42, thumbnail, Audio
            // category gives <audios dir>42_thumbnail.png before uniqueFileName adjusts it.
            if(transfer.isThumbnail() && transfer.getCategory() != MocaCommon.ContentKind.Picture) {
                ext = "png";
            } else {
                ext = FtFileUtils.getFileExtension(transfer.getFileName());
            }
            if(transfer.myStatus) {
                localFile = FtFileUtils.getMyStatusPath(transfer.getItemId(), ext, transfer.isThumbnail());
            } else {
                localFile += transfer.getItemId();
                if(transfer.isThumbnail()){
                    localFile += "_thumbnail";
                }
            
                if(!TextUtils.isEmpty(ext)) {
                    localFile += "."+ext;
                }
                localFile = FtFileUtils.uniqueFileName(localFile);
                namedFromTransfer = true;
            }
        }

        // Custom picture and my-status paths come from helpers and skip this check; the rest are
        // refused if they resolve outside the base folder.
        if(namedFromTransfer && !isInsideFolder(baseFolder, localFile)) {
            errorMessage = "Invalid file name";
            return;
        }
        
        transfer.setFilePath(localFile);
        transfer.setFileName(FtFileUtils.getFileName(localFile));
        fileOutputStream = new FileOutputStream(localFile);
        try {

            listener.onMocaFtStatus(transfer, 0, fileSize);
            int bytesRead = -1;
            inputStream = conn.getInputStream();
            int advances = 0;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                if(cancelled) {
                    break;
                }

                totalBytesRead += bytesRead;
                fileOutputStream.write(buffer, 0, bytesRead);
                long endTime = System.currentTimeMillis();
                long timeElapsed = endTime - startTime;
                if(timeElapsed > 750 && advances != lastBytesDone) {
                    startTime = System.currentTimeMillis();
                    listener.onMocaFtStatus(transfer, totalBytesRead, fileSize);
                    lastBytesDone = advances;
                }
            
                // move to the next progress step once enough bytes have passed
                if(advance * advances < totalBytesRead) {
                    advances++;
                }
                if(fileSize <= totalBytesRead) {
                    break;
                }
            }
        } finally {
            fileOutputStream.close();
            if (inputStream != null) {
                inputStream.close();
            }
        }
        listener.onMocaFtStatus(transfer, totalBytesRead, fileSize);

        if(fileSize == totalBytesRead) {
            if(transfer.isDocShare()) {
                // For doc share the stored size ends up as the length of the file on disk.
                if(transfer.getFileSize() <= 0) {
                    transfer.setFileSize(fileSize);
                }
                transfer.setFileSize(FtFileUtils.fileLength(transfer.getFilePath()));
            }
            transfer.setState("completed");
        }
    }

    /**
     * A folder ending in the separator is the base directory itself; otherwise its parent is used.
     * Both sides are made canonical, resolving ".." and links, and the base gets a trailing
     * separator so "/a/img" does not accept "/a/img2/x"; e.g. base "/a/img/" with path
     * "/a/img/../x" resolves to "/a/x" and is refused.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        File baseDir = folder.endsWith(File.separator)
                ? new File(folder)
                : new File(folder).getAbsoluteFile().getParentFile();
        if (baseDir == null) {
            return false;
        }
        String base = baseDir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return new File(path).getCanonicalPath().startsWith(base);
    }

    /**
     * Reads the whole body into memory; a read error returns what was gathered so far, and the
     * count is added to downloadedBytes only after a complete read.
     */
    private String readResponseBody(HttpURLConnection conn) throws IOException {
        ByteArrayOutputStream response = new ByteArrayOutputStream();

        InputStream inputStream = null;
        int totalBytesRead = 0;
        try {
            inputStream = conn.getInputStream();
            inputStream.available();

            byte[] buffer = new byte[512];
            int readAmount = 0;
            while((readAmount = inputStream.read(buffer)) > 0) {
                totalBytesRead += readAmount;
                response.write(buffer, 0, readAmount);
            }
            synchronized (FileTransferThread.class) {
                downloadedBytes += totalBytesRead;
            }
        } catch (Exception e) {
            // some form of error reading stream, but just return contents as it is not always expected
        } finally {
            if(inputStream != null) {
                inputStream.close();
            }
        }

        return new String(response.toByteArray(), StandardCharsets.UTF_8);
    }

    private boolean validateFile() {
        File file = new File(transfer.getFilePath());
        if (!file.exists()) {
            errorMessage = "File is not exist.";
            return false;
        } else if (!file.canRead()) {
            errorMessage = "Unable to read file.";
            return false;
        } else if (file.length() > 1073741824L) {
            errorMessage = "File is too large.";
            return false;
        }
        return true;
    }

    public void cancel() {
        cancelled = true;
    }

    public void setListener(FileTransferListener listener) {
        this.listener = listener;
    }

    public boolean hasFlag(String flag) {
        if (transfer != null) {
            return transfer.isSameItem(flag);
        }
        return false;
    }

    /**
     * An upload whose file fails validation skips the request and falls through to the final
     * Failed report with the validation message. Otherwise the media id becomes the message id and
     * the request is sent only when one is present; responseCode starts at 200, so without one the
     * transfer is judged by its state alone. Completion wins over a cancel, a cancel reports "User
     * cancelled", and any other outcome without a message uses the state if it holds "error", else
     * "Unknownerror_".
     */
    @Override
    public void run() {
        if(isUpload && !validateFile()) {
        } else {
            transfer.setMessageId(transfer.getMediaId());
            transfer.setState("uploadurlfound");
            int responseCode = HttpURLConnection.HTTP_OK;
            if (transfer.hasMessageId()) {
                listener.onMocaFtStatus(transfer, true, MocaCommon.MessageStatus.Active, "");
                responseCode = postRequest(transfer.getMessageId(), transfer.isUpload());
            }
            if (responseCode == HttpURLConnection.HTTP_OK && transfer.isCompleted()) {
                errorMessage = isUpload ? "File upload completed." : "File download completed.";
                listener.onMocaFtStatus(transfer, true, MocaCommon.MessageStatus.Complete, "");
                return;
            } else if(cancelled) {
                errorMessage = "User cancelled";
                listener.onMocaFtStatus(transfer, false, MocaCommon.MessageStatus.Failed, errorMessage);
                return;
            } else if(TextUtils.isEmpty(errorMessage)) {
                errorMessage = transfer.getState().contains("error") ? transfer.getState() : "Unknownerror_";
            }
        }
        listener.onMocaFtStatus(transfer, false, MocaCommon.MessageStatus.Failed, errorMessage);
    }
}
