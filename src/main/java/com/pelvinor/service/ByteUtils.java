/*
 * String helpers for beacon data: zero-padded keys, two-digit hex bytes and a distance estimate
 * from signal strength. The nested PacketParser reads fixed byte offsets of a raw packet. Every
 * parser method expects the packet to reach at least index 29 and throws
 * ArrayIndexOutOfBoundsException otherwise.
 */
package com.pelvinor.service;

public class ByteUtils {
	/**
	 * A string already n or more characters long comes back unchanged.
	 */
	private static String padLeft(String s, int n) {
		String result = "";
		if (s.length() < n) {
			for (int i = 0; i < n - s.length(); i++) 
				result += "0";
		}
		return result + s;
	}
	
	/**
	 * Masking with 0xFF treats the byte as unsigned, so -1 gives "ff". Values up to 15 get a
	 * leading zero, so 10 gives "0a".
	 */
	private static String toHex(byte x) {
	    String tmp = Integer.toHexString(x & 0xFF);

	    if ((x & 0xFF) <= 15)
	            return "0" + tmp;

	    return Integer.toHexString(x&0xFF);
	}
	
	public static String buildKey(String uuid, String major, String minor) {
    	// For example, ("u", "12", "3") gives "u_00012_00003".
    	return uuid + "_" + padLeft(major, 5) + "_" + padLeft(minor, 5);
    }
	
	public static double computeCurve(int txPower, double rssi) {
        double accuracy;
        
        // An rssi of exactly 0 returns -1.0 and skips the ratio.
        if (rssi == 0) {
            accuracy = -1.0; // if we cannot determine accuracy, return -1.
        } else {
            double ratio = rssi*1.0/txPower;
            if (ratio < 1.0) {
                // Example: txPower -59 and rssi -30 give a ratio of about 0.508, and 0.508^10 is
                // about 0.00114. Equal values give a ratio of 1.0, which takes the other branch:
                // 0.89976 + 0.111 = 1.01076.
                accuracy =  Math.pow(ratio,10);
            }
            else {
                accuracy =  (0.89976)*Math.pow(ratio,7.7095) + 0.111;    
            }
        }
        return accuracy;
    }
	
	public static class PacketParser {
		public static String getMessageType(byte[] packet) {
			return Byte.toString(packet[29]);
		}
		
		public static int getFirstShort(byte[] packet) {
			// Combines two bytes, high byte first, into an unsigned value from 0 to 65535.
			return (((int)(packet[25]&255)<<8)) +  (packet[26]&255);
		}
		
		public static int getSecondShort(byte[] packet) {
			return (((int)(packet[27]&255)<<8)) +  (packet[28]&255);
		}
		
		public static int getStatus(byte[] packet) {
			int status;
			// to check if ad includes status
			if (packet.length == 62) {
				// Only packets exactly 62 bytes long carry a status byte; any other length returns
				// -1.
				status = packet[57] & 255;
			} else {
				status = -1;
			}
			return status;
		}
		
		public static String toUuidString(byte[] packet) {
			byte [] uuid = new byte[16];
			byte id;
			for (id = 0; id<16; id++) {
				// The 16 UUID bytes are copied from indexes 9 to 24.
				uuid[id] = packet[id+9];
			}
			String uuidStr = "";
			uuidStr += toHex(uuid[0]) + toHex(uuid[1]) + toHex(uuid[2]) + toHex(uuid[3]) + "-" +
					   toHex(uuid[4]) + toHex(uuid[5]) + "-" +
					   toHex(uuid[6]) + toHex(uuid[7]) + "-" +
					   toHex(uuid[8]) + toHex(uuid[9]) + "-" +
					   toHex(uuid[10]) + toHex(uuid[11]) + toHex(uuid[12]) + toHex(uuid[13]) + toHex(uuid[14]) + toHex(uuid[15]);
			return uuidStr;
		}
	}
}
