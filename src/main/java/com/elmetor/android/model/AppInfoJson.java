/*
 * Parses an app-information JSON document from a stream into an immutable holder of a UUID, short
 * and long names, company, version label and integer version code, and keeps the parsed JSONObject
 * alongside. The static factory reads all the text, parses it and extracts each field. It returns
 * null rather than throwing on any read, parse, missing-field or format failure, or when isValid
 * rejects the result. The synth methods build identifier strings from the long name and version
 * code. The public constructors build an all-null instance or copy another one field by field.
 */
package com.elmetor.android.model;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppInfoJson {
    /**
     * These are the JSON key names that newAppInfoJsonFromInputStream looks up, so changing one
     * changes which key the parser expects in the input.
     */
    public static final String FIELD_NAME_UUID = "uuid";
    public static final String FIELD_NAME_SHORTNAME = "shortName";
    public static final String FIELD_NAME_LONGNAME = "longName";
    public static final String FIELD_NAME_COMPANYNAME = "companyName";
    public static final String FIELD_NAME_VERSIONLABEL = "versionLabel";
    public static final String FIELD_NAME_VERSIONCODE = "versionCode";

    public final UUID Uuid;
    public final String ShortName;
    public final String LongName;
    public final String CompanyName;
    public final String VersionLabel;
    public final Integer VersionCode;
    public final JSONObject RawJsonObjectFromFile;

    private AppInfoJson(final UUID pUuid, final String pShortName, final String pLongName,
                        final String pCompanyName, final String pVersionLabel, final Integer pVersionCode,
                        final JSONObject pRawJsonObjectFromFile) {
        this.Uuid = pUuid;
        this.ShortName = pShortName;
        this.LongName = pLongName;
        this.CompanyName = pCompanyName;
        this.VersionLabel = pVersionLabel;
        this.VersionCode = pVersionCode;
        this.RawJsonObjectFromFile = pRawJsonObjectFromFile;
    }

    /**
     * Evaluates if this AppInfoJson is valid, that is, whether all fields are non-null.
     * 
     * @return If this AppInfoJson is valid.
     */
    public boolean isValid() {
        // Returns false as soon as any of the six parsed fields is null; RawJsonObjectFromFile is
        // not checked, so an instance with a null raw object can still pass.
        return this.Uuid == null || this.ShortName == null || this.LongName == null 
                || this.CompanyName == null || this.VersionCode == null || this.VersionLabel == null 
                    ? false : true; 
    }
    
    public String getUiNameString() {
        return this.ShortName;
    }
    
    public String getAppNameId() {
        return this.LongName;
    }
    
    /**
     * Get the UUID as a String.
     * @return  Always non-null, though may be empty string. 
     */
    public String getUuidString() {
        String ret = "";
        try {
            // When Uuid is null, toString throws NullPointerException, which is swallowed so the
            // method falls back to the empty string.
            ret = this.Uuid.toString();
        } catch (Exception e) {
            //do nothing but continue on
        }
        return ret;
    }

    public UUID getUuid() {
        return this.Uuid;
    }

    public int getVersionCode() {
        // Auto-unboxing throws NullPointerException when VersionCode is null, as in an instance
        // from the no-argument constructor.
        return this.VersionCode;
    }
    
    public String getUiVersionString() {
        return this.VersionLabel;
    }
    
    /**
     * Synthesizes an app name id.
     * Currently returns the app name id (the long name) unchanged.
     * 
     * @return the synthesized app name id
     */
    public String synthAppNameId() {
        return this.getAppNameId();
    }

    /**
     * Synthesizes an app name version id from individual name and version fields
     * @return the app name id and version code joined by "__"
     */
    public String synthAppNameVersionId() {
        // For example, LongName "clock" and VersionCode 7 give "clock__7"; a null VersionCode
        // throws through getVersionCode.
        return this.getAppNameId() + "__" + this.getVersionCode();
    }
    
    public AppInfoJson() {
        this.Uuid = null;
        this.ShortName = null;
        this.LongName = null;
        this.CompanyName = null;
        this.VersionLabel = null;
        this.VersionCode = null;
        this.RawJsonObjectFromFile = null;
    }
    
    public AppInfoJson(AppInfoJson c) {
        if (null == c) {
            this.Uuid = null;
            this.ShortName = null;
            this.LongName = null;
            this.CompanyName = null;
            this.VersionLabel = null;
            this.VersionCode = null;
            this.RawJsonObjectFromFile = null;
        } else {
            // References are copied, so both instances share the same UUID and JSONObject; the
            // JSONObject is mutable, so a change made through one is visible through the other.
            this.Uuid = c.Uuid;
            this.ShortName = c.ShortName;
            this.LongName = c.LongName;
            this.CompanyName = c.CompanyName;
            this.VersionLabel = c.VersionLabel;
            this.VersionCode = c.VersionCode;
            this.RawJsonObjectFromFile = c.RawJsonObjectFromFile;            
        }
    }
    
    public static AppInfoJson newAppInfoJsonFromInputStream(InputStream inputStreamOfAppInfoJsonResource) {
        AppInfoJson ret = null;
        // A null stream skips all parsing and the method returns null.
        if (null != inputStreamOfAppInfoJsonResource) {
            StringBuffer wholeFileContents = new StringBuffer();
            String fileSlurpLine = null;
            JSONObject fileJsonObj = null;
            BufferedReader reader = null;
            
            //slurp the file into a string
            try {
                // A read failure is ignored, and whatever was read before it is still handed to
                // the JSON parser, which leaves fileJsonObj null if that partial text is not valid
                // JSON.
                reader = new BufferedReader(new InputStreamReader(inputStreamOfAppInfoJsonResource));
                while ((fileSlurpLine = reader.readLine()) != null) {
                    // readLine strips line terminators, so the lines are joined with nothing
                    // between them; JSON needs no whitespace between tokens, so the joined text
                    // still parses.
                    wholeFileContents.append(fileSlurpLine);
                }
            } catch (Exception e) {
            }            
            
            //turn the string into a JSONObject
            try {
                // Malformed or empty text makes the constructor throw, and the catch leaves
                // fileJsonObj null, so the method returns null.
                fileJsonObj = new JSONObject(wholeFileContents.toString());
            } catch (Exception e) {
            }
            
            if (null != fileJsonObj) {
                //create the new appinfojson instance
                try {
                    // getString throws JSONException when a key is missing, and UUID.fromString
                    // throws IllegalArgumentException on a badly formed value; both reach the
                    // outer catch and the method returns null.
                    UUID uuidField = UUID.fromString(fileJsonObj.getString(AppInfoJson.FIELD_NAME_UUID));
                    String shortNameField = fileJsonObj.getString(AppInfoJson.FIELD_NAME_SHORTNAME);
                    String longNameField = fileJsonObj.getString(AppInfoJson.FIELD_NAME_LONGNAME);
                    String companyNameField = fileJsonObj.getString(AppInfoJson.FIELD_NAME_COMPANYNAME);
                    String versionLabelField = fileJsonObj.getString(AppInfoJson.FIELD_NAME_VERSIONLABEL);
                    Integer versionCodeField = null;
                    try {
                        // getInt is tried first; if it throws, the value is read as a string and
                        // parsed with Integer.parseInt, and a NumberFormatException there also
                        // ends in the outer catch with a null result.
                        versionCodeField = fileJsonObj.getInt(AppInfoJson.FIELD_NAME_VERSIONCODE);
                    } catch (JSONException e) {
                        //maybe the field wasn't a number?  Let's see if it was a string
                        final String versionCodeStringField = fileJsonObj.getString(AppInfoJson.FIELD_NAME_VERSIONCODE);
                        versionCodeField = Integer.parseInt(versionCodeStringField);
                    }
                    ret = new AppInfoJson(uuidField, shortNameField, longNameField, companyNameField, versionLabelField, versionCodeField, fileJsonObj);
                     // An instance that fails isValid is discarded, so callers get either a fully
                     // populated instance or null.
                     if (!ret.isValid()) {
                         ret = null;
                     }
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }
    
}
