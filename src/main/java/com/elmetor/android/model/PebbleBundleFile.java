/*
 * Opens a Pebble bundle zip and exposes its parsed manifest, its optional app info JSON and a
 * name-indexed view of its entries. Either open overload builds a ZipFile and passes it to
 * openPrivate. openPrivate indexes every entry by name, requires manifest.json, parses the
 * manifest and app info, and marks on the manifest whether a JavaScript component is present. The
 * resulting object keeps the ZipFile and reads component streams from it on demand, so the ZipFile
 * must stay open while streams are still wanted.
 */
package com.elmetor.android.model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PebbleBundleFile {

    /**
     * Entry names are compared as full paths, so these constants only match files at the root of
     * the archive.
     */
    public static final String COMPONENT_NAME__JS_APPINFO  = "appinfo.json";
    public static final String COMPONENT_NAME__JS_APP      = "pebble-js-app.js";
    public static final String COMPONENT_NAME__JS_SUBPACKAGE = "pebble-js-app.zip";


    private final ZipFile                     mZipFile;
    private final PebbleBundleManifest        mManifest;
    /**
     * Keyed by full entry path and held as an unmodifiable view, so callers of getBundleComponents
     * cannot alter it.
     */
    private final Map<String, ZipEntry>       mBundleComponents;
    private final AppInfoJson                 mAppInfoJson;

    public PebbleBundleFile(ZipFile zipFile, Map<String, ZipEntry> bundleComponents, PebbleBundleManifest manifest, AppInfoJson appInfoJson) {
        mZipFile = zipFile;
        // Wraps the map rather than copying it, so the map passed in should not be changed
        // afterwards; openPrivate keeps no other reference to it.
        mBundleComponents = Collections.unmodifiableMap(bundleComponents);
        mManifest = manifest;
        mAppInfoJson = appInfoJson;
    }

    public PebbleBundleManifest getManifest() {
        // Hands out a new manifest built from the stored one rather than the stored instance
        // itself.
        return new PebbleBundleManifest(mManifest);
    }

    public AppInfoJson getAppInfoJson() {
        // App info is optional, so null is returned when the bundle had no appinfo.json.
        return (mAppInfoJson == null)? null: new AppInfoJson(mAppInfoJson);
    }

    public Set<String> getBundleComponents() {
        return mBundleComponents.keySet();
    }

    /**
     * The name must be a key from getBundleComponents; an unknown name and any IOException from
     * the zip both surface as RuntimeException. Each call opens a fresh stream that the caller
     * must close.
     */
    public InputStream getInputStreamForComponent(String componentName) {
        if(!mBundleComponents.containsKey(componentName)) {
            throw new RuntimeException("Component does not exist: " + componentName);
        }
        try {
            return mZipFile.getInputStream(mBundleComponents.get(componentName));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    public static PebbleBundleFile open(String aFilePath) {
        try {
            return openPrivate(new ZipFile(aFilePath));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static PebbleBundleFile open(File aFile) {
        try {
            return openPrivate(new ZipFile(aFile));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static PebbleBundleFile openPrivate(ZipFile aBundle) throws IOException {
        // collect all entries by name
        Map<String, ZipEntry> entries = new HashMap<String, ZipEntry>();
        Enumeration<? extends ZipEntry> e = aBundle.entries();
        while(e.hasMoreElements()) {
            ZipEntry entry = e.nextElement();
            // If two entries share a name, the later one in enumeration order replaces the
            // earlier.
            entries.put(entry.getName(), entry);
        }

        // if we don't have the bare minimum, we do not have a bundle
        if(!entries.containsKey("manifest.json")) {
            throw new RuntimeException("Invalid pebble bundle");
        }

        // deserialize manifest
        PebbleBundleManifest manifest = PebbleBundleManifest.fromInputStream(aBundle.getInputStream(entries.get("manifest.json")));

        AppInfoJson appInfoJson = null;
        if(entries.containsKey(COMPONENT_NAME__JS_APPINFO)) {
            appInfoJson = AppInfoJson.newAppInfoJsonFromInputStream(aBundle.getInputStream(entries.get(COMPONENT_NAME__JS_APPINFO)));
        }

        // Either a plain script or a zipped script package counts as having a JavaScript
        // component.
        if(entries.containsKey(COMPONENT_NAME__JS_APP) || entries.containsKey(COMPONENT_NAME__JS_SUBPACKAGE) ) {
            manifest.setHasPebbleAppJsFile();
        } else {
            manifest.setDoesNotHavePebbleAppJsFile();
        }

        return new PebbleBundleFile(aBundle, entries, manifest, appInfoJson);
    }

    @Override
    public String toString() {
        String manifestStr;
        try {
            // On success the manifest's own text is returned; the prefixed form below is only
            // produced when fetching the manifest throws.
            return getManifest().toString();
        } catch(Exception e) {
            manifestStr = "unretrievable manifest";
        }
        return getClass().getCanonicalName() + "::toString(): " + manifestStr;
    }
}
