package com.elmetor.android.testsupport;

import com.elmetor.android.util.Stm32Crc;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds app (.pbw) and firmware (.pbz) bundles in the shape the app's PebbleBundleFile and
 * PebbleBundleManifest read: a zip with manifest.json (manifestVersion, generatedAt, generatedBy,
 * type, and one block per binary with name, size and crc), appinfo.json and the binaries.
 */
public final class Bundles {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int APP_HEADER_SIZE = 124;

    private Bundles() {
    }

    /** An app bundle; resources are in by default, a worker and the JavaScript are optional. */
    public static class App {
        final UUID uuid;
        final String name;
        int sdkMajor = 5;
        int sdkMinor = 0;
        boolean worker;
        boolean js;

        public App(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        public App sdk(int major, int minor) {
            sdkMajor = major;
            sdkMinor = minor;
            return this;
        }

        public App withWorker() {
            worker = true;
            return this;
        }

        public App withJs() {
            js = true;
            return this;
        }

        public byte[] build() throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            JSONObject manifest = header("application");
            byte[] binary = appBinary(uuid, name, 2500);
            manifest.put("application", entry(zip, "pebble-app.bin", binary)
                    .put("sdk_version", new JSONObject().put("major", sdkMajor).put("minor", sdkMinor)));
            manifest.put("resources", entry(zip, "app_resources.pbpack", filler(700, 3)).put("version", "1"));
            if (worker) {
                manifest.put("worker", entry(zip, "pebble-worker.bin", filler(300, 5))
                        .put("sdk_version", new JSONObject().put("major", sdkMajor).put("minor", sdkMinor)));
            }
            if (js) {
                put(zip, "pebble-js-app.js", "Pebble.addEventListener('ready', function (e) {});".getBytes(UTF8));
            }
            JSONObject appinfo = new JSONObject().put("uuid", uuid.toString()).put("shortName", name).put("longName", name)
                    .put("companyName", "Tests").put("versionLabel", "1.0").put("versionCode", 1);
            put(zip, "appinfo.json", appinfo.toString().getBytes(UTF8));
            put(zip, "manifest.json", manifest.toString().getBytes(UTF8));
            zip.close();
            return out.toByteArray();
        }
    }

    /** A firmware bundle for the hardware (e.g. "v1_5"): system resources then firmware, or a recovery firmware alone. */
    public static byte[] pbz(String hwrev, boolean recovery) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        JSONObject manifest = header("firmware");
        manifest.put("firmware", entry(zip, recovery ? "recovery.bin" : "firmware.bin", filler(4500, 7))
                .put("type", recovery ? "recovery" : "normal").put("hwrev", hwrev).put("version", 1));
        if (!recovery) {
            manifest.put("resources", entry(zip, "system_resources.pbpack", filler(1200, 11)).put("version", "1"));
        }
        put(zip, "manifest.json", manifest.toString().getBytes(UTF8));
        zip.close();
        return out.toByteArray();
    }

    /** Writes a bundle into the app's cache folder. */
    public static File file(byte[] bundle, String fileName) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), fileName);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bundle);
        out.close();
        return file;
    }

    /**
     * The app binary: the 124-byte header the watch reads (little-endian: magic, struct, SDK and
     * app versions, size, offset, crc, name, company, icon, symbol table, flags, relocation
     * table and count, uuid big-endian) followed by code.
     */
    static byte[] appBinary(UUID uuid, String name, int codeSize) {
        byte[] code = filler(codeSize, 1);
        ByteBuffer b = ByteBuffer.allocate(APP_HEADER_SIZE + codeSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[8]);
        b.put((byte) 8).put((byte) 1).put((byte) 5).put((byte) 0).put((byte) 1).put((byte) 0);
        b.putShort((short) (APP_HEADER_SIZE + codeSize)).putInt(APP_HEADER_SIZE).putInt(crc(code));
        b.put(Arrays.copyOf(name.getBytes(UTF8), 32)).put(Arrays.copyOf("Tests".getBytes(UTF8), 32));
        b.putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
        b.order(ByteOrder.BIG_ENDIAN).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        b.put(code);
        return b.array();
    }

    private static JSONObject header(String type) throws Exception {
        return new JSONObject().put("manifestVersion", 2).put("generatedAt", System.currentTimeMillis() / 1000)
                .put("generatedBy", "tests").put("type", type);
    }

    private static JSONObject entry(ZipOutputStream zip, String name, byte[] data) throws Exception {
        put(zip, name, data);
        return new JSONObject().put("name", name).put("size", data.length).put("crc", crc(data));
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static int crc(byte[] data) {
        return new Stm32Crc().addBytes(data, data.length).finalizeCrc();
    }

    private static byte[] filler(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * seed + seed);
        }
        return data;
    }
}
