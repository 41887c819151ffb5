/*
 * Parses the watch's app bank status reply into an array of BankInfo slots, one per bank.
 * fromByteBuffer reads a total bank count and an in-use count, then pre-fills every slot as empty.
 * It then reads one fixed-size record per bank in use, and each record replaces the slot its bank
 * number names. For each occupied slot it asks JsKit for web app UUIDs by app name and keeps the
 * first non-null one. Callers read the finished array through getBanks.
 */
package com.elmetor.android.comm.message;

import com.elmetor.android.ui.webapps.JsKit;
import com.elmetor.android.util.ByteUtils;
import com.elmetor.android.util.DebugUtils;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

/**
 * Represents the app bank status reply from the watch
 *
 */
public class AppBankStatus {

    /**
     * Fixed byte widths of the two name fields, which make each bank record 4 + 4 + 32 + 32 + 4 +
     * 1 + 1 = 78 bytes.
     */
    private static final int COMAPNY_NAME_LEN = 32;
    private static final int APP_NAME_LEN = 32;
    private final BankInfo[] mBanks;

    private AppBankStatus(BankInfo[] banks) {
        mBanks = banks;
    }

    public BankInfo[] getBanks() {
        return mBanks;
    }

    /**
     * Reads from the buffer's current position and advances it: two ints, then bankInUse records
     * of 78 bytes each. If the buffer holds fewer bytes than the records it announces, ByteBuffer
     * throws BufferUnderflowException.
     */
    public static AppBankStatus fromByteBuffer(ByteBuffer buf) {

        final int totalBanks = buf.getInt();
        final int bankInUse = buf.getInt();

        final BankInfo[] newBanks = new BankInfo[totalBanks];

        // Every slot starts as an unoccupied BankInfo carrying its own index, so a bank that no
        // record names still prints as "Empty" instead of being null.
        for (int i = 0; i < totalBanks; i++) {
            newBanks[i] = new BankInfo(false, i, null, null, 0, 0, 0, 0);
        }

        // Each record is read in full even when it is then discarded, which keeps the buffer
        // position aligned with the start of the next record.
        for (int i = 0; i < bankInUse; i++) {
            final int appInstallId = buf.getInt();
            final int bank_num = buf.getInt();
            final String appName = ByteUtils.getStringFromBuffer(buf, APP_NAME_LEN);
            final String companyName = ByteUtils.getStringFromBuffer(buf, COMAPNY_NAME_LEN);
            final int appFlags = buf.getInt();
            final int versionMinor = buf.get();
            final int versionMajor = buf.get();

            // A record with an install ID of 0 or below leaves its slot empty. A bank number
            // outside 0..totalBanks-1 is logged and skipped, e.g. bank_num 8 when there are 8
            // banks. A later record with the same bank number overwrites an earlier one.
            if (appInstallId > 0) {
                if (bank_num >= 0 && bank_num < newBanks.length) {
                    newBanks[bank_num] = new BankInfo(true, bank_num, appName, companyName, versionMajor, versionMinor,
                            appFlags, appInstallId);
                    // mAppUuid is set only when JsKit returns a non-empty list: the first non-null
                    // entry wins, and if every entry is null the slot gets new UUID(0,0). With a
                    // null or empty list, mAppUuid stays null.
                    List<UUID> uuids = JsKit.installedWebappsUuidForApp(appName);
                    if (uuids != null && uuids.size() > 0) {
                        for (UUID uuid : uuids) {
                            if (uuid != null) {
                                newBanks[bank_num].mAppUuid = uuid;
                                break;
                            }
                        }
                        if (newBanks[bank_num].mAppUuid == null) {
                            newBanks[bank_num].mAppUuid = new UUID(0,0);
                        }
                    }

                } else {
                    DebugUtils.wlog("PblAndroid", "AppBankStatus fromByteBuffer: invalid bank_num: " + bank_num);
                }
            }
        }
        return new AppBankStatus(newBanks);
    }
    /**
     * Represents an empty or occupied bank slot
     *
     */
    public static class BankInfo {

        public final boolean mOccupied;
        public final int mBankIdx;
        public final int mAppInstallId;
        public final String mAppName;
        public final String mCompanyName;
        public final int mVersionMajor;
        public final int mVersionMinor;
        public final int mAppFlags;
        /**
         * Unlike the final fields above, these are assigned after construction: mAppId through
         * setAppId and mAppUuid in fromByteBuffer. The constructor leaves all three null.
         */
        public String mAppId;
        public String mImgUrl;
        public UUID mAppUuid;


        /**
         * @param occupied          Is the bank occupied
         * @param bankIdx           The index of the bank
         * @param appName           The app name
         * @param appInstalledId    FW's ID of the app
         * @param versionMajor      App version
         * @param versionMinor      App version
         */
        public BankInfo(boolean occupied, int bankIdx, String appName, String companyName, int versionMajor,
                        int versionMinor, int appFlags, int appInstalledId) {
            mOccupied = occupied;
            mBankIdx = bankIdx;
            mAppName = appName;
            mCompanyName = companyName;
            mAppInstallId = appInstalledId;
            mVersionMajor = versionMajor;
            mVersionMinor = versionMinor;
            mAppFlags = appFlags;
        }

        public void setAppId(String value) {
            mAppId = value;
        }

        @Override
        public String toString() {
            // An empty slot prints only "Empty", without its index.
            if (!mOccupied) {
                return "Empty";
            } else {
                return "BankId:" + mBankIdx + " AppId:" + mAppId + " AppName:" + mAppName + " CompanyName:" + mCompanyName +
                        " AppInstalledId:" + mAppInstallId + " Version:" + mVersionMajor + "." + mVersionMinor +
                        " AppFlags:" + mAppFlags + " mAppUuid:" + mAppUuid;
            }
        }
    }
}
