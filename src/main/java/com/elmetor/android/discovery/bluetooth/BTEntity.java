/*
 * Wraps an Android BluetoothDevice, together with an rssi and any UUIDs reported for it, and
 * renders its address, name, bond state and class as strings and JSON. equals and hashCode follow
 * the wrapped device, while ordering follows the address text. Class and service names come from
 * three static maps that ClassTricks builds from BluetoothClass constants. identify delegates to
 * the overridable identifySelf, which returns _INVALID_ in this class.
 */
package com.elmetor.android.discovery.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.elmetor.android.util.ClassTricks;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for Bluetooth device entities
 *
 */
public class BTEntity implements Comparable<BTEntity> {
	
	final public BluetoothDevice mBtDevice;
	
	
	/**
	 * When set, hasUuids reports true no matter what the discovered set holds.
	 */
	public UUID mBtPrimaryUuid = null;
	
	protected Set<UUID> mBtDiscoveredUuids = null;
	
	
	
	/**
	 * Stays 0 when the one-argument constructor is used.
	 */
	protected short rssi = 0;
	
	public BTEntity(BluetoothDevice dev){
		this.mBtDevice = dev;
		
		attemptSimpleDataGathering();
	}
	
	public BTEntity(BluetoothDevice dev, short rssi){
		this(dev);
		this.rssi = rssi;
	}
	
	/**
	 * Each getter's result is discarded, and any exception is swallowed, so construction never
	 * fails here.
	 */
	@TargetApi(15)
	public void attemptSimpleDataGathering(){
		try{
		if(device() != null){
			device().getAddress();
			device().getBluetoothClass();
			device().getBondState();
			device().getUuids();
		} 
		} catch(Exception e){
			
		}
	}
	
	public BluetoothDevice device(){
		return mBtDevice;
	}
	public boolean isPaired(){
		final BluetoothDevice btDev = this.device();
		
		return	btDev != null && 
				btDev.getBondState() == BluetoothDevice.BOND_BONDED; 
	}
	public String pairedString(){
		return isPaired()?"PAIRED":"NOT_PAIRED";
	}
	public String btAddressString(){
		BluetoothDevice btDev = this.device();
		
		return (btDev == null)? ""
				: btDev.getAddress();	
	}
	
	public short getRssi() {
		return rssi;
	}	
	
	public String btNameString(){
		BluetoothDevice btDev = this.device();
		String nameString = "";
		// getName can return null; the next line maps that to "" so callers always get a string.
		nameString = (btDev == null)? ""
				: btDev.getName();
		nameString = nameString==null?"":nameString;
		return nameString;
	}
	
	
	public BluetoothClass btClass(){
		final BluetoothDevice btDev = this.device();
		
		return (btDev == null)? null
				: btDev.getBluetoothClass();
	}

	/**
	 * Major and minor device class numbers as "(major:minor)".
	 */
	public String btClassIntString(){
		final BluetoothClass btCl = this.btClass();
		
		// Values are printed in decimal, e.g. a wearable wrist watch gives "(1792:1796)".
		return (btCl==null)?""
				: "("+ (""+btCl.getMajorDeviceClass()) + ":"
				+      (""+btCl.getDeviceClass()) + ")";
	}
	
	/**
	 * Major and minor device class constant names as "(major:minor)";
	 * unknown names are left empty.
	 */
	public String btClassCNameString(){
		final BluetoothClass btCl = this.btClass();
		
		if(btCl == null) return "";
		
		// A class number with no entry in a map leaves that side empty, so a fully unknown class
		// gives "(:)".
		final String majorString = BluetoothDeviceClassMajorCNames.get(btCl.getMajorDeviceClass()),
					minorString = BluetoothDeviceClassMinorCNames.get(btCl.getDeviceClass());
		
		return "("+ (majorString == null ? "" : majorString) + ":"
					 + (minorString == null ? "" : minorString)
									+ ")";
	}
	
	/**
	 * Comma-separated names of the services the device class supports, in parentheses.
	 * NOT meant to be parsed back out.
	 */
	public String btSupportedServicesCSVString(){
		final BluetoothClass btCl = this.btClass();
		
		if(btCl == null) return "";
		
		int svcsCount = 0;
		
		StringBuilder strb = new StringBuilder("(");
		// Entries follow the map's iteration order, and only the services the class reports are
		// appended.
		for(Map.Entry<Integer, String> svcNameMapping:
					BluetoothDeviceClassServiceCNames.entrySet()){
			if(btCl.hasService(svcNameMapping.getKey())){
				// The post-increment puts a comma before every name except the first, e.g.
				// "(A,B)". With no match the result is "()".
				strb.append(svcsCount++ > 0?",":"")
					.append(svcNameMapping.getValue());
			}
		}
		strb.append(")");
		
		
		return strb.toString();
	}
	
	
	@Override
	public boolean equals(Object obj) {
		// An entity whose device is null equals nothing, not even itself.
		return 
			(obj instanceof BTEntity)
			&& this.device() != null 
			&& this.device().equals(((BTEntity)obj).device());
	}

	@Override
	public int compareTo(BTEntity other) {
		
		try {
			// Addresses compare case-insensitively, so "AA:BB" and "aa:bb" give 0, and a null
			// device compares as "".
			return btAddressString().compareToIgnoreCase(other.btAddressString());
		} catch(Exception e) {
		}
		// Reached when the comparison throws, for example when other is null.
		return -1;
	}
	
	

	@Override
	public int hashCode() {
		// Matches equals: the device's hash, or 0 when there is no device.
		return (this.device() == null)?0:this.device().hashCode();
	}
	
	public UUID Uuid(){
		return this.mBtPrimaryUuid;
	}


	public void newlyReportedUuid(ParcelUuid uuid) {
		if(uuid != null){
			this.newlyReportedUuid(uuid.getUuid());
		}
	}
	
	/**
	 * The set is created on first use. Null is ignored, and a repeated UUID is stored once.
	 */
	public void newlyReportedUuid(UUID uuid){
		if(uuid != null){
			if(this.mBtDiscoveredUuids == null){
				this.mBtDiscoveredUuids = new HashSet<UUID>();
			}
			this.mBtDiscoveredUuids.add(uuid);
		}
	}
	
	public UUID[] reportedUuids(){
		// Returns a fresh array, empty when nothing was reported; its order follows the HashSet
		// and is not fixed.
		return this.mBtDiscoveredUuids==null?new UUID[0]:this.mBtDiscoveredUuids.toArray(new UUID[0]);
	}
	
	/**
	 * @return True if there are UUIDs assigned to object
	 */
	public boolean hasUuids(){
		// With no primary UUID, the answer depends on whether the discovered set exists and is
		// non-empty.
		return	this.mBtPrimaryUuid != null? true:
			this.mBtDiscoveredUuids == null? false:
				this.mBtDiscoveredUuids.size() > 0;
	}
	
	
	
	/**
	 * Static maps from constant value to constant name, filtered by the name parts passed to
	 * ClassTricks.
	 */
	public static Map<Integer, String> BluetoothDeviceClassMajorCNames =
			ClassTricks.extractConstantsToMap(BluetoothClass.class.getCanonicalName(), "Device", "Major");
	public static Map<Integer, String> BluetoothDeviceClassMinorCNames =
			ClassTricks.extractConstantsToMap(BluetoothClass.class.getCanonicalName(), "Device");
	public static Map<Integer, String> BluetoothDeviceClassServiceCNames = ClassTricks.extractConstantsToMap(
			BluetoothClass.class.getCanonicalName(), "Service");
	
	public enum CanonicalType {
		_INVALID_,
		TheOneWatch,
	}
	
	/**
	 * Device specific identification process
	 * @param btEnt a reference to a BT entity object that we try to identify
	 * @return a canonical type description if it is known or _INVALID_ if not
	 */
	public static CanonicalType identify(BTEntity btEnt){
		// A null entity yields _INVALID_; otherwise the entity's own identifySelf decides.
		CanonicalType retval = btEnt!=null? btEnt.identifySelf()
				: CanonicalType._INVALID_;
		return retval;
	}
	
	public CanonicalType identifySelf(){
		return CanonicalType._INVALID_;
	}

	public JSONObject toJsonBtClassDescription() throws JSONException {
		JSONObject jo = new JSONObject();
		
		final String numString 			= this.btClassIntString(), 
					cnameString 		= this.btClassCNameString(),
					servcsString 		= this.btSupportedServicesCSVString(); 
		
		jo.put("classCN", cnameString);
		jo.put("classI", 	numString);
		jo.put("services", servcsString);
		
		return jo;
	}
	
	public JSONObject toJson(){
		JSONObject jo = new JSONObject();
		
        // Each put has its own try, so one failing field does not drop the others.
        try { jo.put("address", this.btAddressString()); }
        catch (JSONException ignored) {}
        try { jo.put("cname", this.btNameString()); }
        catch (JSONException ignored) {}
        try { jo.put("paired", this.pairedString()); }
        catch (JSONException ignored) {}
        try { jo.put("class", this.toJsonBtClassDescription()); }
        catch (JSONException ignored) {}

		return jo;
	}
	
	@Override
	public String toString(){
		String retval = "{}";
		try {
			// Pretty-printed with an indent of 1; "{}" is returned if rendering throws.
			retval = this.toJson().toString(1);
		} catch (JSONException ignored) {
		}
		return retval;
	}
	
	
	
	

}
