/*
 * Static helpers for running shell scripts and processes, reading and changing mounts, copying
 * files and reading device facts. Most shell work goes through runScriptAs, which queues a
 * SyncCommand on a ShellClient shell and blocks until it exits. runScript, runScriptOrThrow,
 * mountPartition and runRebootAsync are layered on it. findMountForPath combines readMounts and
 * findMountLine to locate the mount holding a path, and the MD5 helpers read a file through a
 * digest stream and format the bytes as hex.
 */
package com.dordadex.rsapinstall;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.shell.client.Shell;
import com.shell.client.ShellClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class SystemUtils {

    /**
     * Always asks for the root shell.
     */
    public static int runScript(String script, String[] output) throws Exception {
        return runScriptAs(script, output, true);
    }

    /**
     * Blocks the calling thread until the exit code arrives; only output[0] is written, and
     * callers treat it as the command's output text.
     */
    public static int runScriptAs(String script, String[] output, boolean asRoot) throws Exception {

        Shell console = ShellClient.getShell(asRoot);

        // Each newline-separated line becomes one command of the same SyncCommand.
        String[] commands = script.split("\n");

        SyncCommand command = new SyncCommand(0, commands);

        console.add(command);
        int exitCode = command.awaitExitCode();

        if (output != null) {
            output[0] = command.toString();
        }
        return exitCode;
    }

    /**
     * Runs a process directly, with stderr merged into stdout, and reads all of its output before
     * waitFor; returns -1 when starting, reading or waiting fails.
     */
    public static int runCommand(String[] command, String output[]) {

        int result = -1;

        try {
            ProcessBuilder processBuilder = new ProcessBuilder().command(command).redirectErrorStream(true);

            Process process = processBuilder.start();

            BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream ()));

            char buf[] = new char[4096];
            int len;
            StringBuffer b = new StringBuffer();
            while((len = input.read(buf)) > 0) {
                b.append(buf, 0, len);
            }
            input.close();
            String output_err = b.toString();

            result = process.waitFor();

            if (output != null) {
                // Only the first slot receives the output, and an empty array receives nothing.
                for (int j = 0; j < output.length && j < 1; j++) {
                    output[j] = output_err;
                }
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Returns every line of /proc/mounts, logging each, or null when the file cannot be read.
     */
    static List<String> readMounts() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            List<String> mounts = new ArrayList<String>();
            String line = reader.readLine();
            Log.i("RSAPinstall", "$ mount");
            while (line != null) {
                Log.i("RSAPinstall", line);
                mounts.add(line);
                line = reader.readLine();
            }
            return mounts;
        } catch (FileNotFoundException e) {
            Log.e("RSAPinstall", "/proc/mounts", e);
        } catch (IOException e) {
            Log.e("RSAPinstall", "/proc/mounts", e);
        }
        return null;
    }

    /**
     * Overwrites destName with the bytes of the raw resource; both streams close even when copying
     * fails.
     */
    public static void copyRawResource(Context context, int resId, String destName) throws Exception {
        File destFile = new File(destName);
        try (InputStream inputStream = context.getResources().openRawResource(resId);
                FileOutputStream outputStream = new FileOutputStream(destFile)) {
            copyStream(inputStream, outputStream);
        }
    }

    /**
     * Copies the raw reboot resource into the cache, makes it executable and runs it with cmd as
     * argument through the root shell, all on a new thread; failures are only logged.
     */
    public static void runRebootAsync(final Context context, final String cmd) {

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    File cacheFile = getCacheFile(context, "reboot");
                    String cacheFileName = cacheFile.getAbsolutePath();
                    SystemUtils.copyRawResource(context, R.raw.reboot, cacheFileName);

                    String script = "";
                    script += "chmod 755 " + cacheFileName + "\n";
                    script += cacheFileName + " " + cmd + "\n";
                    String[] out = new String[1];
                    runScriptOrThrow(script, out);
                    Log.i("RSAPinstall", out[0]);
                } catch (Exception e) {
                    Log.e("RSAPinstall", "", e);
                }
            }
        };

        thread.start();
    }

    /**
     * Example: mode rw,remount, fs ext4, block /dev/b and mountPoint /system give a sync line and
     * then mount -o rw,remount -t ext4 /dev/b /system. Any failure is logged and rethrown as mount
     * failed.
     */
    static void mountPartition(Context context, String mode, String fs, String block, String mountPoint)
            throws Exception {

        try {
            StringBuilder script = new StringBuilder();
            script.append("sync\n");
            script.append("mount -o ");
            script.append(mode);
            script.append(" -t ");
            script.append(fs);
            script.append(" ");
            script.append(block);
            script.append(" ");
            script.append(mountPoint);

            String command = script.toString();

            String[] result = new String[1];

            runScriptOrThrow(command, result);

            Log.i("RSAPinstall", command + " returned");
            logLines(result[0]);

        } catch (Exception e) {
            Log.e("RSAPUtils", "mountEx", e);
            throw new Exception("mount failed");
        }
    }

    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        ReadableByteChannel rbc1 = Channels.newChannel(inputStream);
        WritableByteChannel wbc1 = Channels.newChannel(outputStream);
        copyChannel(rbc1, wbc1);
    }

    public static void logLines(String s) {
        if (s != null) {
            for (String line : s.split("\\r?\\n")) {
                Log.i("RSAPUtils", line);
            }
        }
    }

    /**
     * Each round flips the buffer to write, then compacts it so bytes the channel did not accept
     * stay for the next round; after EOF the rest is flipped and written until none remains.
     */
    private static void copyChannel(ReadableByteChannel inChannel, WritableByteChannel outChannel) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocateDirect(128 * 1024);
        while (inChannel.read(buffer) != -1) {
            ((Buffer) buffer).flip();
            outChannel.write(buffer);
            buffer.compact();
        }
        ((Buffer) buffer).flip();
        while (buffer.hasRemaining()) {
            outChannel.write(buffer);
        }
    }

    /**
     * True only when both keys are non-null, exactly 16 bytes long and equal byte by byte; two
     * equal 8-byte arrays give false.
     */
    static boolean isSameKey(byte[] key, byte[] newKey) {
        boolean valid = key != null && key.length == 128 / 8 && newKey != null && newKey.length == 128 / 8;
        if (valid) {
            for (int i = 0; i < 128 / 8; ++i) {
                if (key[i] != newKey[i]) {
                    return false;
                }
            }
        }
        return valid;
    }

    /**
     * Splits on single whitespace characters and compares field 1, the mount point in /proc/mounts
     * lines, returning the whole split line of the first match.
     */
    static String[] findMountLine(List<String> mounts, String path) {
        for (String mount : mounts) {
            String[] line = mount.split("\\s");
            if (line[1].equals(path)) {
                Log.i("RSAPinstall", "-> found " + path + " in " + mount);
                return line;
            }
        }
        return null;
    }

    public static File getCacheFile(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }

    static void mountPartitionQuietly(Context context, String mode, String partition, String prefix, String mountPoint) {
        try {
            mountPartition(context, mode, partition, prefix, mountPoint);
        } catch (Exception e) {
            Log.e("RSAPinstall", "Error " + e.getMessage() + " ignored");
        }
    }

    public static void runScriptOrThrow(String command, String[] result) throws Exception {
        int status = runScript(command, result);
        if (status != 0) {
            throw new Exception(result[0]);
        }
    }

    public static synchronized boolean isSelinuxEnforcing() {
        Boolean isEnforcing = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The file only has to exist; its contents are not read.
            isEnforcing = new File("/sys/fs/selinux/enforce").exists() ? true : null;

            if (isEnforcing == null) {
                // Example: API 18 without the file gives false, API 19 without it gives true, and
                // below API 17 the answer is always false.
                isEnforcing = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? false : true;
            }
        }

        return isEnforcing == null ? false : isEnforcing;
    }

    /**
     * Starts at the parent of the canonical path and walks up: for /system/bin/app it tries
     * /system/bin, then /system, then /, and throws if none is a mount point.
     */
    static String[] findMountForPath(String path) throws Exception {
        List<String> mounts = SystemUtils.readMounts();

        File file = new File(path).getCanonicalFile();

        String[] mount = null;
        while (mount == null) {
            file = file.getParentFile();
            if (file == null) {
                break;
            }
            mount = SystemUtils.findMountLine(mounts, file.getAbsolutePath());
        }
        if (mount == null) {
            throw new Exception(path + " mount not found");
        }
        return mount;
    }

    /**
     * Runs without root and returns the trimmed output, or null on a nonzero exit or any
     * exception.
     */
    public static String getProp(String name) {
        String[] out = new String[1];
        try {
            int result = runScriptAs("getprop " + name, out, false);
            return result == 0 ? out[0].trim() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hasBtldBinary() {
        return ShellClient.exists("/system/bin/btld");
    }

    public static boolean isPackageInstalled(Context context, String packageId) {
        try {
            context.getPackageManager().getApplicationInfo(packageId,
                    PackageManager.GET_META_DATA);

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * False when the btld binary is absent; otherwise true only when a default adapter exists and
     * is off.
     */
    static boolean isBluetoothDisabled() {
        if (!new File("/system/bin/btld").exists()) {
            return false;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && !adapter.isEnabled();
    }

    /**
     * Reads the file in 1 KiB chunks through a DigestInputStream, which feeds each byte to the
     * digest as it passes; returns null on any of the caught errors.
     */
    public static byte[] computeMd5(String strFile) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream is = new FileInputStream(strFile);
            byte[] buffer = new byte[1024];
            try {
                is = new DigestInputStream(is, digest);
                for (; is.read(buffer) > 0; ); // drain input stream
            } finally {
                // Closing the wrapping stream also closes the file stream.
                is.close();
            }

            return digest.digest();

        } catch (NoSuchAlgorithmException e) {
            Log.e("RSAPUtils", "getDBusSendMD5" , e);
        } catch (FileNotFoundException e) {
            Log.e("RSAPUtils", "getDBusSendMD5" , e);
        } catch (IOException e) {
            Log.e("RSAPUtils", "getDBusSendMD5" , e);
        }

        return null;
    }

    /**
     * Runs without root and ignores the exit code; an exception gives an empty string.
     */
    static String getBoardPlatform() {
        try {
            SyncCommand command = new SyncCommand(0, "/system/bin/getprop ro.board.platform");
            ShellClient.getShell(false).add(command);
            command.awaitExitCode();
            return command.toString().trim();
        } catch (Exception e) {
            Log.e("RSAPUtils", "getBoardPlatform" , e);
        }

        return "";
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first: byte 0x0A gives 0a and byte -1
     * gives ff because each nibble is masked with 0xF. A null digest gives an empty string.
     */
    public static String computeMd5Hex(String strFile) {
        byte[] digest = computeMd5(strFile);
        StringBuffer buffer = new StringBuffer();
        if (digest != null) {
            for (int i = 0; i < digest.length; ++i) {
                buffer.append(Integer.toHexString(0xF & (digest[i] >> 4)));
                buffer.append(Integer.toHexString(0xF & digest[i]));
            }
        }
        return new String(buffer);
    }
}
