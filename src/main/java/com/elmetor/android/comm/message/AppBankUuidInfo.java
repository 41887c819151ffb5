/*
 * Holds one installed app's identity: UUID, version, app name and company name, with equals and
 * hashCode over all fields. Instances come from three paths. fromByteBuffer parses a 66-byte
 * record for a UUID the caller supplies; convertFromBankInfo copies an AppBankStatus.BankInfo; the
 * copy constructor duplicates another instance. isConfigurable is never read from the wire: the
 * other constructors start it at false, and only the copy constructor carries it over.
 */
package com.elmetor.android.comm.message;

import com.elmetor.android.util.ByteUtils;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Information about an installed app, keyed by its UUID
 */
public class AppBankUuidInfo {
    public UUID uuid;
    public int versionMajor;
    public int versionMinor;
    public String appName;
    public String companyName;
    public boolean isConfigurable;

    private static final int COMPANY_NAME_LEN = 32;
    private static final int APP_NAME_LEN = 32;

    /**
     * The UUID is not in the buffer; the caller passes it in. The buffer holds the minor version
     * before the major, the reverse of the constructor's parameter order. After that come two
     * 32-byte names.
     */
    public static AppBankUuidInfo fromByteBuffer(UUID uuid, ByteBuffer buf) {

        final int versionMinor = buf.get();
        final int versionMajor = buf.get();
        final String appName = ByteUtils.getStringFromBuffer(buf, APP_NAME_LEN);
        final String companyName = ByteUtils.getStringFromBuffer(buf, COMPANY_NAME_LEN);

        return new AppBankUuidInfo(uuid, versionMajor, versionMinor, appName, companyName);
    }

    /**
     * A null cpy throws NullPointerException on the first field read. The catch turns that into a
     * zeroed instance: new UUID(0,0), versions 0, empty names and isConfigurable false.
     */
    public AppBankUuidInfo(AppBankUuidInfo cpy) {
        try {
            this.uuid = cpy.uuid;
            this.versionMajor = cpy.versionMajor;
            this.versionMinor = cpy.versionMinor;
            this.appName = cpy.appName;
            this.companyName = cpy.companyName;
            this.isConfigurable = cpy.isConfigurable;
        }
        catch (Exception ex)
        {
            this.uuid = new UUID(0,0);
            this.versionMajor = 0;
            this.versionMinor = 0;
            this.appName = "";
            this.companyName = "";
            this.isConfigurable = false;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // uuid must be non-null here, unlike in equals and hashCode, which both accept a null
        // uuid.
        builder.append("uuid:").append(this.uuid.toString()).append(",");
        builder.append("version:");
        builder.append(versionMajor).append('.').append(versionMinor);
        builder.append(",");
        builder.append("appName:").append(this.appName).append(",");
        builder.append("companyName:").append(this.companyName).append(",");
        builder.append("isConfigurable:").append(this.isConfigurable);
        return builder.toString();
    }

    /**
     * @param uuid               UUID to be used to track the app
     * @param versionMajor      App version
     * @param versionMinor      App version
     */
    public AppBankUuidInfo(UUID uuid, int versionMajor,
                        int versionMinor, String appName, String companyName) {
        this.uuid = uuid;
        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
        this.appName = appName;
        this.companyName = companyName;
        this.isConfigurable = false;
    }

    /**
     * Returns null for a null bankInfo. mAppUuid is taken as is and is null when no web app UUID
     * was found. mOccupied, mBankIdx, mAppFlags and mAppInstallId are not carried over.
     */
    public static AppBankUuidInfo convertFromBankInfo(AppBankStatus.BankInfo bankInfo)
    {
        AppBankUuidInfo appBankUuidInfo = null;
        try
        {
            appBankUuidInfo = bankInfo == null ? null : new AppBankUuidInfo(bankInfo.mAppUuid, bankInfo.mVersionMajor, bankInfo.mVersionMinor,
                    bankInfo.mAppName, bankInfo.mCompanyName);
        }
        catch (Exception ex)
        {
        }
        return appBankUuidInfo;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null)
        {
            return false;
        }
        if(obj == this)
        {
            return true;
        }
        if(obj instanceof AppBankUuidInfo)
        {
            AppBankUuidInfo appBankUuidInfo = (AppBankUuidInfo)obj;
            // Compares all six fields and uses the null-tolerant helper below for the object
            // fields, so two instances whose names are both null are equal.
            return  equals(this.uuid, appBankUuidInfo.uuid)
                    &&
                    this.versionMajor == appBankUuidInfo.versionMajor
                    &&
                    this.versionMinor == appBankUuidInfo.versionMinor
                    &&
                    equals(this.appName, appBankUuidInfo.appName)
                    &&
                    equals(this.companyName, appBankUuidInfo.companyName)
                    &&
                    this.isConfigurable == appBankUuidInfo.isConfigurable;
        }
        return false;
    }

    /**
     * Treats two nulls as equal and exactly one null as unequal; otherwise it delegates to
     * obj1.equals.
     */
    private boolean equals(Object obj1, Object obj2)
    {
        if(obj1 == null && obj2 == null)
        {
            return true;
        }
        return obj1 != null && obj2 != null && obj1.equals(obj2);
    }

    @Override
    public int hashCode() {
        // Covers the same six fields as equals, so equal instances hash alike, and a null object
        // field contributes 0. It starts from the uuid hash plus 497 and folds in each further
        // field as hashVal*71 + field; int overflow wraps silently.
        int hashVal = (uuid != null ? uuid.hashCode() : 0) + 497;
        hashVal = hashVal*71 + this.versionMajor;
        hashVal = hashVal*71 + this.versionMinor;
        hashVal = hashVal*71 + (appName != null ? appName.hashCode() : 0);
        hashVal = hashVal*71 + (companyName != null ? companyName.hashCode() : 0);
        hashVal = hashVal*71 + (isConfigurable?1:0);
        return hashVal;
    }
}
