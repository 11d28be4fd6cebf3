/*
 * Represents one parsed beacon advertisement and carries it between components in two forms. One
 * is a Parcelable of eight strings; the other is Gson JSON from toString, which the scanning
 * service broadcasts and the receiver parses back. The packet constructor reads identifiers, tx
 * power and sequence through ByteUtils.PacketParser. It throws when the result fails its checks,
 * so callers treat an exception as a rejected packet. Two beacons are equal when their
 * uuid/major/minor key matches, whatever their rssi or name.
 */
package com.pelvinor.service;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class CyPhyBeacon implements Parcelable {
	
	public static final Parcelable.Creator<CyPhyBeacon> CREATOR =
		    new Parcelable.Creator() {

		        @Override
		        public CyPhyBeacon createFromParcel(Parcel parcel) {
		            return createBeacon(parcel);
		        }

		        @Override
		        public CyPhyBeacon[] newArray(int size) {
		            return newBeaconArray(size);
		        }

		        public CyPhyBeacon createBeacon(Parcel parcel){
		            return new CyPhyBeacon(parcel);
		        }

		        public CyPhyBeacon[] newBeaconArray(int size){
		            return new CyPhyBeacon[size];
		        }
		    };

	public String uuid = "";
	public int major = -1;
	public int minor = -1;
	public String address = "";
	public String name = "";
	public int rssi = 0;
	public String txPower = "";
	public int sequence = -1;

	public CyPhyBeacon(byte[] packet, BluetoothDevice device, int rssi) throws Exception {
		this.address = device.getAddress();
		this.name = device.getName();
		this.uuid = ByteUtils.PacketParser.toUuidString(packet);
		this.major = ByteUtils.PacketParser.getFirstShort(packet);
		this.minor = ByteUtils.PacketParser.getSecondShort(packet);
		this.txPower = ByteUtils.PacketParser.getMessageType(packet);		
		this.sequence = ByteUtils.PacketParser.getStatus(packet);
		this.rssi = rssi;

		// Only the three listed UUIDs are accepted; any other advertisement is rejected before the
		// field checks below.
		if(!this.uuid.equalsIgnoreCase("B9407F30-F5F8-466E-AFF9-25556B57FE6D") && !this.uuid.equalsIgnoreCase("43795068-794D-6564-6961-426561636F6E") && !this.uuid.equalsIgnoreCase("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF"))
			throw new Exception("Invalid CyPhyBeacon");

		// Rejects readings that still hold a sentinel value: rssi 0, major or minor -1, or an
		// empty txPower.
		if(this.rssi == 0 || this.major == -1 || this.minor == -1 || this.txPower.length() <= 0){
			throw new Exception("Invalid CyPhyBeacon");
		}
		// For the all-F UUID, the tx power read from the packet is replaced by the fixed "-51",
		// which getDistance then uses.
		if(this.uuid.equalsIgnoreCase("ffffffff-ffff-ffff-ffff-ffffffffffff"))
			this.txPower = "-51";
	}
		
	/**
	 * The numeric entries go through Integer.valueOf, so a parcel holding a non-numeric string
	 * there throws NumberFormatException.
	 */
	public CyPhyBeacon(Parcel parcel) {
		String[] data = new String[8];

		parcel.readStringArray(data);
		// Order of reading must match the order written in writeToParcel
		
		this.uuid = data[0];
		this.major = Integer.valueOf(data[1]);
		this.minor = Integer.valueOf(data[2]);
		this.address = data[3];
		this.name = data[4];
		this.rssi = Integer.valueOf(data[5]);		
		this.txPower = data[6];
		this.sequence = Integer.valueOf(data[7]);
		
	}
	
	public String getKey() {
		return ByteUtils.buildKey(uuid, String.valueOf(major), String.valueOf(minor));
	}
	
	/**
	 * Parses txPower with Integer.parseInt on every call and passes it with rssi to
	 * ByteUtils.computeCurve. A txPower that is not an integer string throws
	 * NumberFormatException.
	 */
	public double getDistance() {
		return(ByteUtils.computeCurve(Integer.parseInt(txPower), rssi));
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		String[] data = new String[8];
        
		data[0] = this.uuid;
		data[1] = String.valueOf(this.major);
		data[2] = String.valueOf(this.minor);
		data[3] = this.address;
		data[4] = this.name;
		data[5] = String.valueOf(this.rssi);
		data[6] = this.txPower;
		data[7] = String.valueOf(this.sequence);
		
		parcel.writeStringArray(data);
	}	
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof CyPhyBeacon) {
			return this.getKey().equals(((CyPhyBeacon) o).getKey());
		}
		return false;
	}
	
	@Override
	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
