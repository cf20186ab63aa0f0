/*
 * Converts an audio file to MP3 by calling the native transcode function, then puts the result
 * where the storage mode allows. The caller sets the output folder and file name, optionally an
 * encoder library and a progress callback, and then calls convert. convert checks the input and
 * hands off to startConversion, which picks a destination path, runs transcode and parses its
 * "code__,__message" reply. On success the output goes into the MediaStore under scoped storage,
 * or else into the granted document tree or the public Music folder. The outcome is returned as a
 * ProbeResult holding index 1 or -1 and a label.
 */
package com.selnemex.forel.skumbria.converter;

import app.settings.MediaStoreFiles;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import app.player.PreferenceStore;
import app.cache.model.CacheEntry;
import app.audio.codec.CodecOption;
import app.audio.codec.device.AbiDetector;
import app.audio.codec.device.ProbeResult;
import app.audio.codec.encoder.Encoder;
import app.audio.codec.encoder.Mp3Encoder;
import app.download.worker.DownloadManager;
import app.download.worker.DownloadManager.DownloadWorker;
import app.download.worker.DownloadManager.DownloadWorker.ProgressMessage;
import app.download.worker.DownloadManager.ProgressInfo;
import app.settings.AppConstants;
import app.settings.MediaFileResolver;
import app.settings.StorageUtils;

import com.selnemex.forel.skumbria.CustomApplication;
import com.selnemex.forel.skumbria.MusicMainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioConverter {

    /**
     * When true, the input file is deleted once transcode reports success.
     */
    public boolean removeOriginalFileAfterConversion = false;
    /**
     * Holds the file name with its extension. It is cleared to null after a successful transcode,
     * so it must be set again before the next convert, or validation fails with "WRONG OUTPUT
     * FILE".
     */
    public String outputFilename;
    /**
     * This value is joined to the file name with no separator added, so it has to end with one for
     * the destination path to be correct.
     */
    public String outputFolder;
    /**
     * getName supplies both the file extension and the encoder name passed to transcode. Call
     * setOutputFilename after changing the encoder, because the extension is read at that moment.
     */
    public Encoder encoder = new Mp3Encoder();
    public File audioFile;
    /**
     * setProgress casts this to ProgressMessage, so any other CodecOption type would throw
     * ClassCastException there.
     */
    public CodecOption processCallback;
    public CustomApplication context = CustomApplication.instance;
    public CacheEntry track;

    /**
     * Returns the app's private data directory, or null when the package lookup fails.
     */
    private String getApplicationRootDirectory() {
        final PackageManager pm = context.getPackageManager();
        final String pkgName = context.getPackageName();
        try {
            final PackageInfo pInfo = pm.getPackageInfo(pkgName, 0);
            return pInfo.applicationInfo.dataDir;
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Example: a data dir "/data/x" with name "a.mp3" becomes "/data/x" + separator + "a.mp3". The
     * result is null when the data dir can't be found.
     */
    private File getConvertedFile(String inputFile) {
        String applicationRootDirectory = getApplicationRootDirectory();
        if (applicationRootDirectory == null)
            return null;
        String convertedPath = applicationRootDirectory;
        convertedPath += AppConstants.getInstance().pathSeparator + inputFile;
        return new File(convertedPath);
    }

    static {
        // Runs once when the class is initialised; transcode cannot be called until the library is
        // loaded.
        System.loadLibrary("transcode"); // load libtranscode.so
    }

    public void debugLog() {
    }

    /**
     * Native transcoder from the library `libtranscode.so`.
     *
     * @return result code and message, separated by "__,__"
     */
    public native String transcode(String path, int type, String libraryName, String encoderName, String destinationFilePath, int quality);

    /**
     * Splits the path and walks down from the granted tree root. Names not found in the current
     * directory are skipped, a matching directory is entered, and the first matching file is
     * returned. The result is null when no file matches or when anything throws, such as when no
     * tree URI is stored.
     */
    private DocumentFile getDocumentFileFromTree(String path) {
        try {
            String[] relativePath = path.split(AppConstants.getInstance().pathSeparator);
            Uri uriTree = Uri.parse(PreferenceStore.getInstance().treeUri);
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, uriTree);
            for (String pathDirName: relativePath) {
                DocumentFile documentDir = documentFile.findFile(pathDirName);
                if (documentDir != null) {
                    if (documentDir.isDirectory()) {
                        documentFile = documentDir;
                    } else if (documentDir.isFile()) {
                        return documentDir;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Checks the input file and the output settings, then runs the conversion.
     *
     * @param inputFile - file to convert
     * @return result code and message of the conversion
     */
    public ProbeResult convert(File inputFile) {
        // startConversion reads the input from this field, not from a parameter.
        this.audioFile = inputFile;
        ProbeResult probeResult = new ProbeResult();
        String inputError = validateInputData(audioFile);
        try {
            if (inputError == null) {
                probeResult = startConversion();
            } else {
                probeResult.label = inputError;
            }
        } catch (Exception e) {
            e.printStackTrace();
            probeResult.label = e.getMessage();
        }
        return probeResult;
    }

    /**
     * Returns 1 once an output stream has been opened and every byte copied. It returns -1 when
     * there is no target or openOutputStream gives null. A document target takes priority over
     * dest, and I/O errors propagate to the caller.
     */
    public int copy(File source, DocumentFile documentFile, File dest) throws IOException {
        int successProgress = -1;

        InputStream in = new FileInputStream(source);
        OutputStream out = null;
        try {
            if (documentFile != null) {
                out = CustomApplication.instance.getContentResolver().openOutputStream(documentFile.getUri());
            } else if (dest != null) {
                out = new FileOutputStream(dest);
            }
            // Transfer bytes from in to out
            if (out != null) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                successProgress = 1;
            }
        } finally {
            // The nested finally closes the input even if closing the output throws.
            try {
                if (out != null)
                    out.close();
            } finally {
                in.close();
            }
        }
        return successProgress;
    }

    public void removeOriginalFileAfterConversion(boolean result) {
        this.removeOriginalFileAfterConversion = result;
    }

    public AudioConverter setOutputFolder(String path) {
        this.outputFolder = path;
        return this;
    }

    public boolean isMP3EncoderInit() {return encoder.format == Mp3Encoder.mp3;}
    public AudioConverter setFormat() {
        this.encoder = new Mp3Encoder();
        return this;
    }
    /**
     * The library name changes only while the encoder reports the MP3 format; otherwise the call
     * does nothing.
     */
    public AudioConverter setMP3EncoderLib(String libraryName) {
        if (isMP3EncoderInit()) {
            this.encoder.libraryName = libraryName;
            this.encoder.getLibraryIndex();
        }
        return this;
    }

    public String getMP3EncoderLib() {
        return encoder.libraryName;
    }

    /**
     * Example with extension "mp3": "song" becomes "song.mp3", and "song.mp3" is kept as is. An
     * empty name keeps the previous value, and null throws NullPointerException.
     */
    public AudioConverter setOutputFilename(String filename) {
        if (!filename.isEmpty()) {
            if (!filename.endsWith(getExtension()))
                this.outputFilename = filename + "." + getExtension();
            else
                this.outputFilename = filename;
        }
        return this;
    }

    public void setProgress(int percentage) {
        setProgress(percentage, null);
    }

    public void setTrack(CacheEntry track) {
        this.track = track;
    }

    public AudioConverter setFFmpegCallback(CodecOption processCallback) {
        this.processCallback = processCallback;
        return this;
    }

    public String getExtension() {
        return encoder.getName();
    }

    /**
     * Progress is posted only below 100. It is posted as handler message 201, with the task's
     * hashKey cut to int and the ProgressInfo as its object. bytesDownloaded is scaled from the
     * current size of the worker's output file: at 50% with a 4,000,000 byte file it is 2,000,000.
     * The message parameter is not used.
     */
    public void setProgress(int percentage, String message) {
        CodecOption processCallback = this.processCallback;
        if (processCallback != null) {
            float progress = percentage;
            ProgressMessage callback = (ProgressMessage) processCallback;
            if (progress != 100.0F) {
                DownloadWorker worker = callback.worker;
                worker.elapsed = System.currentTimeMillis() - worker.startTime;
                ProgressInfo progressInfo = DownloadManager.instance.new ProgressInfo();
                progressInfo.elapsedMillis = worker.elapsed;
                progressInfo.totalBytes = worker.outputFile.length();
                progressInfo.bytesDownloaded = (long) (progressInfo.totalBytes * (progress / 100.0F));
                CacheEntry entry = progressInfo.task = worker.task;
                DownloadManager.instance.handler.obtainMessage(201, (int) entry.hashKey, 0, progressInfo).sendToTarget();
            }
        }
    }

    /**
     * Checks run in order and the first failure's text is returned, or null when all pass.
     */
    private String validateInputData(File inputFile) {
        if (inputFile == null || !inputFile.exists())
            return "FILE DOESN'T EXISTS";
        if (!inputFile.canRead())
            return "FILE IS NOT READABLE";
        if (outputFolder == null || outputFolder.isEmpty())
            return "WRONG OUTPUT FOLDER";
        if (outputFilename == null || outputFilename.isEmpty())
            return "WRONG OUTPUT FILE";
        else return null;
    }

    public ProbeResult startConversion() {
        ProbeResult probeResult = new ProbeResult();
        String destinationFilePath = outputFolder + outputFilename;
        // Under scoped storage the output is written to the app cache first and inserted into the
        // MediaStore after transcoding.
        if (StorageUtils.isScopedStorage()) {
            destinationFilePath = context.getCacheDir() + "/" + outputFilename;
        } else {
            // The destination gets a free "(n)" prefix when it would overwrite the input or an
            // existing file. Example: if "(2)song.mp3" exists, the field becomes "song.mp3" and
            // "(3)song.mp3", "(4)song.mp3" and so on are tried. Only destinationFilePath carries
            // the new prefix.
            if (audioFile.getAbsolutePath().equals(destinationFilePath)
                    || new File(destinationFilePath).exists()) {
                int cycle = 1;
                String regex = "(^\\(\\d+\\))";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(outputFilename);
                try {
                    if (matcher.find()) {
                        String group = matcher.group(1);
                        cycle = Integer.parseInt(group.substring(1, group.length() - 1)) + 1;
                        int length = group.length();
                        outputFilename = outputFilename.substring(length);
                    }
                } catch (Exception e) {}
                File newFilename = new File(outputFolder + "(" + cycle + ")" + outputFilename);
                while (newFilename.exists()) {
                    cycle++;
                    newFilename = new File(outputFolder + "(" + cycle + ")" + outputFilename);
                }
                destinationFilePath = newFilename.getPath();
            }
        }
        if (StorageUtils.isScopedStorage() && !destinationFilePath.contains(AppConstants.getInstance().emulatedStorageName)) {
            destinationFilePath = context.getCacheDir() + "/" +outputFilename;
        }

        System.currentTimeMillis();
        long fileLength = audioFile.length();
        // This text is appended to the label only when transcode reports failure.
        String debugLog = "abi: " + new AbiDetector().detectAbi()
                + ", original_path: " + audioFile.getPath()
                + ", destination_path: " + destinationFilePath
                + ", encoder: " + encoder.getName()
                + ", library: " + encoder.libraryName
                + ", filesize: " + fileLength;
        if (fileLength == 10000000) {
            debugLog += "   ?1?1?:" + audioFile.getPath();
        } else if (fileLength < ((1024))) {
            debugLog += "   ?2?2?:" + audioFile.getPath();
            try {
                FileReader fileReader = new FileReader(audioFile);
                char[] readChar = new char[(int) fileLength];
                fileReader.read(readChar);
                fileReader.close();
                debugLog += "\n" + new String(readChar);
            } catch (Exception e) {}
        }

        int type = 0;

        // An encoder that is not an Mp3Encoder, or a null library name, throws here, and convert
        // turns that into the label.
        switch (((Mp3Encoder)encoder).libraryName) {
            case "libmp3lame":
            case "libshine":
                break;
        }
        String ffmpegLog = transcode(audioFile.getPath(), type,
                encoder.libraryName,
                encoder.getName(), destinationFilePath, -1);
        try {
            // Example: "0__,__done" gives index 1 and label "done", while a negative code gives
            // -1. A reply with no separator throws ArrayIndexOutOfBoundsException, which the catch
            // below turns into index -1.
            String[] response = ffmpegLog.split("__,__");
            probeResult.index = (Integer.parseInt(response[0]) >= 0) ? 1 : -1;
            if ((probeResult.label = response[1]) == null)
                probeResult.label = "";
            if (probeResult.index < 0) {
                probeResult.label += ", " + debugLog;
            } else {
                if (StorageUtils.isScopedStorage()) {
                    // The label becomes the string form of whatever insertCopy returns for the
                    // file copied from the cache.
                    probeResult.label = String.valueOf(MediaStoreFiles.insertCopy(outputFolder, outputFilename, AppConstants.getInstance().mp3MimeType
                            , new FileInputStream(new File(destinationFilePath))));

                    if (removeOriginalFileAfterConversion)
                        audioFile.delete();
                    outputFilename = null;
                } else if (!destinationFilePath.contains(AppConstants.getInstance().emulatedStorageName)) {
                    MusicMainActivity mainActivity = context.activity;
                    // Because 100 is excluded in setProgress, this call posts nothing.
                    setProgress(100, "");
                    // The Music-folder copy uses the current field value, which lacks any "(n)"
                    // prefix added above.
                    String fallback_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/" + outputFilename;
                    // Outputs are tried in order: the file found in the granted tree, then the
                    // public Music folder. If both fail, index becomes -1. A file found in the tree
                    // is the output itself, already in place, and is not copied onto itself.
                    DocumentFile documentFile = getDocumentFileFromTree(destinationFilePath);
                    if (documentFile != null) {
                        DocumentFile result = null;
                        if (documentFile.isDirectory()) {
                            String mimeType = AppConstants.getInstance().audioMimeType;
                            String displayName = MediaFileResolver.getFileName(destinationFilePath, null);
                            result = documentFile.createFile(mimeType, displayName);
                        }
                        if (documentFile.isFile() || copy(new File(destinationFilePath),
                                (result != null) ? result : documentFile, null) > 0) {
                            probeResult.label = destinationFilePath;
                        } else if (copy(new File(destinationFilePath),
                                null, new File(fallback_path)) > 0) {
                            probeResult.label = fallback_path;
                        } else {
                            probeResult.index = -1;
                            probeResult.label = "PERMISSION DENIED";
                        }
                    } else if (copy(new File(destinationFilePath),
                            null, new File(fallback_path)) > 0) {
                        probeResult.label = fallback_path;
                    } else {
                        probeResult.index = -1;
                        probeResult.label = "PERMISSION DENIED";
                    }
                }

                // Reached whenever transcode reported success, including when the copy step set
                // index to -1.
                if (removeOriginalFileAfterConversion)
                    audioFile.delete();
                outputFilename = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            probeResult.index = -1;
            probeResult.label = e.getMessage();
        }

        return probeResult;
    }
}
