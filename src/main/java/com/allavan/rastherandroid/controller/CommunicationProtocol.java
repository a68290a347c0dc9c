/*
 * Builds command frames for a diagnostic module, hands them to a BluetoothService, and parses the
 * hex-string frames that come back. Each frame is an ArrayList of two-digit hex strings. Most
 * senders put one command code, sometimes with arguments, into a fresh list and call
 * bluetoothService.write. sendCommand dispatches by a numeric mode that matches the REQUEST_
 * constants, and firmwareDownload steps a counter through an update sequence. createMessage wraps
 * a payload in a header with a length and an additive checksum. The parsers skip that header,
 * which is two bytes longer when the frame starts with "80", and drop the trailing checksum byte.
 */
package com.allavan.rastherandroid.controller;

import android.util.Log;

import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.math.BigInteger;
import java.util.ArrayList;

public class CommunicationProtocol {

	/**
	 * Command codes are two-digit uppercase hex strings, sent as the first payload byte of a
	 * frame.
	 */
	private static final String CMD_START_COMMUNICATION = "01";
	private static final String CMD_STOP_COMMUNICATION = "02";
	private static final String CMD_TESTER_PRESENT = "03";
	private static final String CMD_BAUD_RATE = "04";
	private static final String CMD_VERSION = "05";
	private static final String CMD_RESET = "06";
	private static final String CMD_VERSION_WRITE = "07";
	private static final String CMD_ACK = "0F";
	private static final String CMD_COMMAND = "10";
	private static final String CMD_CHECK = "11";
	private static final String CMD_CHECK_MENU = "12";
	private static final String CMD_DEBUG_ENABLE = "1F";
	private static final String CMD_DEBUG_LOG = "20";
	private static final String CMD_SERIAL_NUMBER = "21";
	private static final String CMD_SECURITY = "27";
	private static final String CMD_VERSION_READ = "2A";
	private static final String CMD_DEMOSTRATION_MODE = "26";
	private static final String CMD_MAKER_READ = "2B";
	private static final String CMD_TIME_READ = "2C";
	private static final String CMD_RTC_READ = "2D";
	private static final String CMD_TIME_WRITE = "25";
	private static final String CMD_MAKER_WRITE = "24";
	private static final String CMD_DEMOSNTRATION_MODE = "26";
	private static final String GETLIST_SEARCHAPPLICATION = "38";

	/**
	 * Sub-codes for CMD_COMMAND: sendStop and protocolSequence send them after "10", while
	 * protocolConfig and protocolStop send them alone as the command byte.
	 */
	private static final String PROTOCOL_CONFIG = "10";
	private static final String PROTOCOL_START = "11";
	private static final String PROTOCOL_STOP = "12";

	private static final String CMD_MPU_START = "A0";
	private static final String CMD_MPU_STOP = "A1";
	private static final String CMD_MPU_READ = "A2";
	private static final String CMD_MPU_KEY_READ = "A4";
	private static final String CMD_MPU_BATTERY = "A3";

	/**
	 * A reply code is the request code with bit 0x40 set, for example A0 | 40 = E0 for start and
	 * A2 | 40 = E2 for read.
	 */
	private static final int CMD_MPU_START_RESPONSE = Integer.parseInt(CMD_MPU_START, 16) | 0x40;
	private static final int CMD_MPU_STOP_RESPONSE = Integer.parseInt(CMD_MPU_STOP, 16) | 0x40;
	private static final int CMD_MPU_READ_RESPONSE = Integer.parseInt(CMD_MPU_READ, 16) | 0x40;
	private static final int CMD_MPU_KEY_READ_RESPONSE = Integer.parseInt(CMD_MPU_KEY_READ, 16) | 0x40;
	private static final int CMD_MPU_BATTERY_RESPONSE = Integer.parseInt(CMD_MPU_BATTERY, 16) | 0x40;

	/**
	 * 0x10 | 0x40 = 0x50, the status that checkFor5000Errors looks for.
	 */
	private static final int CMD_COMMAND_RESPONSE = Integer.parseInt(CMD_COMMAND, 16) | 0x40;

	private static final int SECURITY_SEED = 0x01;
	private static final int SECURITY_SERIAL = 0xE1;
	private static final int SECURITY_RTC = 0xD1;

	/**
	 * In createMessage KWP_TARGET_DIAG is both the base of the format byte and the target byte,
	 * and KWP_HOST_DIAG is the source byte.
	 */
	private static final int KWP_TARGET_DIAG = 0x80;
	private static final int KWP_HOST_DIAG = 0xA3;

	private static final int SECURITY_LICENCE = 0x31;
	private static final int SECURITY_DIAG = 0x21;
	private static final int SECURITY_PROD = 0xF1;
	private static final int SECURITY_UPGRADE = 0x03;

	private static final String DIAGUPDATE_START = "30";
	private static final String DIAGUPDATE_INIT = "31";
	private static final String DIAGUPDATE_DATA = "32";
	private static final String DIAGUPDATE_END = "33";

	/**
	 * These values match the mode cases in sendCommand: 0 start, 1 version, 2 serial, 3 security,
	 * 4 caller frame, 5 version read, 6 makers, 7 caller frame, 8 reset.
	 */
	public static final int REQUEST_START = 0;
	public static final int REQUEST_VERSION = 1;
	public static final int REQUEST_SERIAL = 2;
	public static final int REQUEST_SEED = 3;
	public static final int REQUEST_KEY = 4;
	public static final int REQUEST_ENABLED_VERSION = 5;
	public static final int REQUEST_ENABLED_MAKERS = 6;
	public static final int REQUEST_DEMOSTRATION_MODE = 7;
	public static final int REQUEST_RESET = 8;

	//enum que indica os possiveis command tipos
	public static final int SENT_NONE = 0;
	/**
	 * getSentCommand returns these values, with SENT_NONE for any frame it can't classify.
	 */
	public static final int SENT_ACK = 1;
	public static final int SENT_COUNT_DTC = 2;
	public static final int SENT_GET_DTC = 3;

	/**
	 * Every sender writes through this one injected service; the class keeps no other state.
	 */
	private BluetoothService bluetoothService;

	public CommunicationProtocol(BluetoothService bluetoothService) {
		this.bluetoothService = bluetoothService;
	}

	/*-------------------------------GENERAL-SENDING--------------------------------*/
	//implementado
	public void sendAck() {
		Logger.i("CMD","sendAck");
		ArrayList<String> message = new ArrayList<String>();
		message.add(CMD_ACK);
		bluetoothService.write(message);

	}

	//implementado
	public void sendStop() {
		Logger.i("CMD","sendStop");
		ArrayList<String> message = new ArrayList<String>();
		// Three bytes: CMD_COMMAND, the PROTOCOL_STOP sub-code and a zero argument, unlike
		// protocolStop, which sends PROTOCOL_STOP alone.
		message.add(CMD_COMMAND);
		message.add(PROTOCOL_STOP);
		message.add("00");
		bluetoothService.write(message);

	}

	//implementado
	public void moduleReset() {
		// Reached from sendCommand mode 8 (REQUEST_RESET).
		Logger.i("CMD","moduleReset");
		ArrayList<String> message = new ArrayList<String>();
		message.add(CMD_RESET);
		bluetoothService.write(message);
	}

	//implementado
	public void protocolStart() {
		Logger.i("CMD","protocolStart");
		ArrayList<String> message = new ArrayList<String>();
		message.add(CMD_CHECK);
		bluetoothService.write(message);
	}

	//implementado
	public void protocolConfig() {
		Logger.i("CMD","protocolConfig");
		ArrayList<String> message = new ArrayList<String>();
		message.add(PROTOCOL_CONFIG);
		bluetoothService.write(message);
	}

	//implementado
	public void protocolStop() {
		Logger.i("CMD","protocolStop");
		ArrayList<String> message = new ArrayList<String>();
		message.add(PROTOCOL_STOP);
		bluetoothService.write(message);

	}

	//implementado
	/************************
	 * Diagnostic Update
	 ************************/
	public void diagUpdateStart() {
		Logger.i("CMD","diagUpdateStart");
		ArrayList<String> message = new ArrayList<String>();
		message.add(DIAGUPDATE_START);
		bluetoothService.write(message);
	}

	public void diagUpdateInit() {
		Logger.i("CMD","diagUpdateInit");
		ArrayList<String> message = new ArrayList<String>();
		message.add(DIAGUPDATE_INIT);
		bluetoothService.write(message);
	}

	public void diagUpdateData(int cont, ArrayList<String> softwareDeviceMessages) {
		Logger.i("CMD","diagUpdateData");
		ArrayList<String> message = new ArrayList<String>();

		// If cont is past the end of the list, the message stays empty and an empty list is still
		// passed to write.
		if (cont < softwareDeviceMessages.size()) {
			Logger.i("CMD", "diagUpdateData:: " + softwareDeviceMessages.get(cont));
			// The "32" code is prefixed to the stored text, and Utils.createMessageFromString
			// splits the result, so each stored entry must be in the form that helper accepts.
			message = Utils.createMessageFromString(DIAGUPDATE_DATA + softwareDeviceMessages.get(cont));
		}
		bluetoothService.write(message);
	}

	public void diagUpdateEnd() {
		Logger.i("CMD","diagUpdateEnd");
		ArrayList<String> message = new ArrayList<String>();
		message.add(DIAGUPDATE_END);
		bluetoothService.write(message);
	}
	/****************************************************************************************************/

	/************************
	 * Firmware Update
	 ************************/
	public void firmwareDownload(int cont, ArrayList<String> softwareDeviceMessages, String[] pins, boolean softwareInit) {
		Logger.i("CMD", "firmwareDownload:: " 
				+ "n: " + cont + (softwareDeviceMessages != null && cont >= 0 ? " sDev: " + softwareDeviceMessages : "")
				+ " p: " + pins + " si: " + softwareInit);
		ArrayList<String> message = new ArrayList<String>();

		// With softwareInit set, the version check step (-2) is skipped and the sequence begins at
		// the Init step.
		if (softwareInit && cont == -2)
			cont = -1;

		// The counter drives the sequence: -2 version check, -1 start or init, 0..size-1 data
		// entries, size end, then size+1..size+3 the protocolSequence frames; for example, with 10
		// entries, cont 11 sends the pins, 13 sends "10 11 00" and 14 yields an empty list.
		switch (cont) {
		case -2:
			Logger.i("CMD", "firmwareDownload:: Firmware - Check Version");
			// getVerifyFirmwareMessage returns null when the list is null or any step throws, and
			// that null is then passed to write.
			message = getVerifyFirmwareMessage(softwareDeviceMessages);
			break;
		case -1:
			Logger.i("CMD", "firmwareDownload:: Firmware - "+(softwareInit?"Init":"Start"));
			message.add(softwareInit?DIAGUPDATE_INIT:DIAGUPDATE_START);
			break;
		default:
			// softwareDeviceMessages must be non-null from here on, or size() throws
			// NullPointerException.
			if (cont == softwareDeviceMessages.size()) {
				Logger.i("CMD", "firmwareDownload:: Firmware End");
				message.add(DIAGUPDATE_END);
			} else if (cont < softwareDeviceMessages.size()) {
				Logger.i("CMD", "firmwareDownload:: Firmware - Mensagem");

				message = Utils.createMessageFromString(DIAGUPDATE_DATA + softwareDeviceMessages.get(cont));
			} else {
				Logger.i("CMD", "firmwareDownload:: Firmware - protocol sequence");
				// The counter is rebased so that cont = size+1 maps to protocolSequence case 1.
				message = protocolSequence(cont - softwareDeviceMessages.size(), pins);
			}
		}
		bluetoothService.write(message);
	}

	//------------------------------------------------------------------------------------------------//

	/************************
	 * START COMMUNICATION
	 ************************/
	//implementado
	public void startCommunication() {
		// Reached from sendCommand mode 0 (REQUEST_START).
		Logger.i("CMD","startCommunication");
		ArrayList<String> message = new ArrayList<String>();
		message.add(CMD_START_COMMUNICATION);
		bluetoothService.write(message);
	}

	//implementado
	public void stopCommunication() {
		Logger.i("CMD","stopCommunication");
		ArrayList<String> message = new ArrayList<String>();
		message.add(CMD_STOP_COMMUNICATION);
		bluetoothService.write(message);
	}
	/****************************************************************************************************/

	/************************
	 * GET VERSION
	 ************************/
	//implementado
	public void getVersion() {
		// Reached from sendCommand mode 1; the reply is read by getVersion(ArrayList), getPlatform
		// and getBootId.
		Logger.i("CMD","getVersion");
		ArrayList<String> message = new ArrayList<String>();
		message.add(CMD_VERSION);
		bluetoothService.write(message);
	}

	//implementado
	public void serialNumberRead() {
		// Reached from sendCommand mode 2; getSerialNumber parses the reply.
		Logger.i("CMD","serialNumberRead");
		ArrayList<String> message = new ArrayList<String>();
		message.add(CMD_SERIAL_NUMBER);
		bluetoothService.write(message);
	}

	//implementado
	public void security() {
		// Sends CMD_SECURITY with sub-byte 01; reached from sendCommand mode 3.
		Logger.i("CMD","security");
		ArrayList<String> message = new ArrayList<String>();
		message.add(CMD_SECURITY);
		message.add("01");
		bluetoothService.write(message);
	}

	//implementado
	public void versionRead() {
		// Reached from sendCommand mode 5 (REQUEST_ENABLED_VERSION).
		Logger.i("CMD","versionRead");
		ArrayList<String> message = new ArrayList<String>();
		message.add(CMD_VERSION_READ);
		bluetoothService.write(message);
	}

	//implementado
	public void getSearchApplication() {
		Logger.i("CMD","getSearchApplicatione");
		ArrayList<String> message = new ArrayList<String>();
		message.add(GETLIST_SEARCHAPPLICATION);
		bluetoothService.write(message);
	}
	/****************************************************************************************************/

	public void startDemonstrationMode(Boolean enable) {
		Logger.d("CMD","Demonstration mode enabled " + enable);
		ArrayList<String> message = new ArrayList<String>();
		message.add(CMD_DEMOSNTRATION_MODE);
		// FF for true, 00 for false. A null enable throws.
		message.add(enable ? "FF" : "00");
		Log.d("CMD", "Message " + message.toString());
		bluetoothService.write(message);
	}

	public void getEnableMakers() {
		// Reached from sendCommand mode 6 (REQUEST_ENABLED_MAKERS).
		Logger.d("CMD","getEnableMakers");
		ArrayList<String> message = new ArrayList<String>();
		message.add(CMD_MAKER_READ);
		Log.d("CMD", "Message " + message.toString());
		bluetoothService.write(message);
	}

	/*-------------------------------GENERAL-SENDING-----------------------------------*/
	public void sendCommand(int mode, ArrayList<String> keyMessage) {
		Logger.i("CMD", "sendCommand:: "
				+ "command: " + mode + (mode == 4 && keyMessage != null ? " kMsg: " + keyMessage.toString() : ""));
		// resumeSending is called before every dispatch, so even a mode outside 0..8 resumes
		// sending while writing nothing.
		bluetoothService.resumeSending();
		switch (mode) {
		case 0:
			startCommunication();
			break;
		case 1:
			getVersion();
			break;
		case 2:
			serialNumberRead();
			break;
		case 3:
			security();
			break;
		case 4:
			// Modes 4 and 7 write the caller's ready-made frame, such as the one generateKey
			// returns, as is; a null frame sends nothing.
			if (keyMessage != null)
				bluetoothService.write(keyMessage);
			break;
		case 5:
			versionRead();
			break;
		case 6:
			getEnableMakers();
			break;
		case 7:
			if (keyMessage != null)
				bluetoothService.write(keyMessage);
			break;
		case 8:
			moduleReset();
			break;
		}
	}

	/************************
	 * RECEIVE MESSAGES IN BYTES
	 ************************/
	//implementado
	//messages é os bytes recebidos pelo modulo, em strings
	public ArrayList<String> createMessage(ArrayList<String> messages) {
		Logger.i("CMD","createMessage");
		ArrayList<String> tmp = new ArrayList<String>();

		int length;
		int aux;
		long checkSum = 0;
		String checkLowerAux1;
		String checkLowerAux2;

		// Single-character entries are padded in the caller's own list, which this method changes
		// in place.
		for (int j = 0; j < messages.size(); j++) {
			if (messages.get(j).length() < 2) {
				messages.set(j, "0" + messages.get(j));
			}
		}

		// The length counts every payload byte, including the command byte; an empty list throws
		// at messages.get(0) below.
		length = messages.size();

		// Short form puts the length into the format byte; for example, 1 byte gives 0x81. At 0x40
		// bytes or more the format byte stays 0x80 and two length bytes follow the address bytes.
		if (length < 0x40)
			aux = KWP_TARGET_DIAG + length;
		else
			aux = KWP_TARGET_DIAG;

		tmp.add(Integer.toHexString(aux & 0xFF).toUpperCase());

		checkSum = aux;

		tmp.add(Integer.toHexString(KWP_TARGET_DIAG).toUpperCase());//(0x80)
		checkSum += KWP_TARGET_DIAG;
		tmp.add(Integer.toHexString(KWP_HOST_DIAG).toUpperCase());//(0xA3)
		checkSum += KWP_HOST_DIAG;

		// Long form, high byte first: 300 bytes (0x12C) give "01" then "2C", and 0x40..0xFF bytes
		// give "00" then the length.
		if (length >= 0x40) {
			aux = length / 0x100;
			if (aux != 0) {
				checkLowerAux1 = Integer.toHexString(aux & 0xFF);
				checkLowerAux1 = checkLowerCase(checkLowerAux1);
				tmp.add(checkLowerAux1);
			} else {
				tmp.add("00");
			}
			checkSum += aux;

			aux = length % 0x100;
			checkLowerAux2 = Integer.toHexString(aux & 0xFF);
			checkLowerAux2 = checkLowerCase(checkLowerAux2);
			tmp.add(checkLowerAux2);
			checkSum += aux;
		}

		// The first payload byte (the command) goes out unchanged and must be valid hex for the
		// checksum parse.
		tmp.add(messages.get(0));
		checkSum += Long.parseLong(messages.get(0), 16);

		String str1;
		for (int i = 1; i < length; i++) {

			// Each later byte passes through Security.Encrypt, and its output is parsed as hex, so
			// the checksum covers the encrypted bytes, not the originals.
			str1 = Security.Encrypt(messages.get(i));
			tmp.add(str1);
			checkSum += Long.parseLong(str1, 16);
		}

		// The checksum is the low byte of the sum of every emitted byte; for example, payload
		// ["05"] gives 81+80+A3+05 = 0x1A9, so the frame is 81 80 A3 05 A9.
		checkSum %= 256;
		aux = (int)(checkSum & 0xFF);

		String auxCheckSum = Long.toHexString(aux).toUpperCase();
		if (auxCheckSum.length() < 2) {
			auxCheckSum = "0" + auxCheckSum;
		}

		tmp.add(auxCheckSum);

		return tmp;
	}

	/****************************************************************************************************/

	/************************
	 * GET/SET SERIAL NUMBER
	 ************************/
	public long getSerialNumber(ArrayList<String> message) {
		Logger.i("CMD","getSerialNumber");
		long serialNumber = 0;

		try {
			// Index 0 is skipped; each later entry is the hex code of an ASCII digit, weighted by
			// a power of ten so the first digit is the most significant; for example, x,31,32,33
			// gives 100+20+3 = 123.
			for (int i = 1; i < message.size(); i++) {
				serialNumber += (long) (Integer.parseInt(String.valueOf((char)Integer.parseInt(message.get(i), 16))) * Math.pow(10, message.size() - i - 1));
			}
		} catch (Exception e) {
		}

		return serialNumber;
	}

	//implementado
	//seed que vem do modulo
	//numero serial calculado pelo app
	public ArrayList<String> generateKey(ArrayList<String> seedArray, long number) {
		Logger.i("CMD","generateKey");
		long keySeedKey = 0x80000000L;
		long msk  = Security.getKeySeedKey();
		// The seed is the hex text that Utils.concatArrayList joins between indexes 4 and size-2
		// of the reply.
		long seed = Long.parseLong(Utils.concatArrayList(seedArray, 4, seedArray.size() - 2), 16);
		long key  = seed;

		// Runs 23 rounds: when bit 31 is set, the key is XORed with Security.getKeySeedKey() and
		// the serial number, then shifted left by one. Bits pushed above bit 31 never reach the
		// test or the four output bytes.
		for (int i = 0; i < 23; i++) {
			if ((key & keySeedKey) == keySeedKey)
				key = key ^ msk ^ number;

			key = key << 1;
		}
		ArrayList<String> keyArray = new ArrayList<String>();
		
		// The key frame is "27", "21", then the low 32 bits of the key, most significant byte
		// first, padded and uppercased by checkLowerCase.
		keyArray.add("27");
		keyArray.add("21");
		keyArray.add(Long.toHexString((key >> 24) & 0xFF));
		keyArray.add(Long.toHexString((key >> 16) & 0xFF));
		keyArray.add(Long.toHexString((key >> 8 ) & 0xFF));
		keyArray.add(Long.toHexString(key & 0xFF));

		keyArray = checkLowerCase(keyArray);
		return keyArray;
	}

	//recebe um ArrayList<String>
	//retorna o array com todos os valores em UpperCase, com 1 casa hexa
	public ArrayList<String> checkLowerCase(ArrayList<String> message) {
		Logger.i("CMD","checkLowerCase");
		// Returns a new list and leaves the input untouched.
		ArrayList<String> aux = new ArrayList<String>();
		for (int i = 0; i < message.size(); i++) {
			aux.add(checkLowerCase(message.get(i)));
		}
		return aux;
	}

	private String checkLowerCase(String message) {
		// Only one-character strings get a leading "0"; longer ones are only uppercased, and an
		// empty string stays empty.
		if (message.length() == 1) {
			return "0" + message.toUpperCase();
		} else {
			return message.toUpperCase();
		}
	}
	/****************************************************************************************************/

	/************************
	 * CHECK FOR CORRUPTED MESSAGES
	 ************************/
	public boolean checkForErrors(ArrayList<String> messageSent, ArrayList<String> messageReceived) {
		Logger.i("CMD","checkForErrors");
		// Defaults to true (error): only a reply whose command byte is exactly the sent command
		// plus 0x40 clears it, for example sent 0x21 and received 0x61. A short frame or any parse
		// failure stays an error.
		boolean returnMessage = true;
		try {
			ArrayList<String> message = (ArrayList<String>) messageReceived.clone();

			int commandSent = 0;
			int commandReceived = 0;
			int offset = 0;

			if (message.size() >= 5) {
				// A frame starting with "80" is the long form from createMessage, whose two extra
				// length bytes push the command byte from index 3 to index 5.
				if (messageSent.get(0).equalsIgnoreCase("80")) {
					offset = 2;
				}

				commandSent = Integer.parseInt(messageSent.get(3 + offset), 16);

				// The reply's offset is decided on its own first byte, independent of the sent
				// frame's form.
				if (message.get(0).equalsIgnoreCase("80")) {
					offset = 2;
				} else {
					offset = 0;
				}
				commandReceived = Integer.parseInt(message.get(3 + offset), 16);

				if (commandReceived - commandSent == 0x40) {
					returnMessage = false;
				}
			}
		} catch (Exception e) {
		}

		return returnMessage;
	}
	
	public boolean checkFor5000Errors(ArrayList<String> messageSent, ArrayList<String> messageReceived) {
		Logger.i("CMD","checkFor5000Errors");
		boolean returnMessage = true;
		
		try {
			ArrayList<String> message = (ArrayList<String>) messageReceived.clone();
			
			// The two status bytes sit at indexes 3 and 4, or 5 and 6 in long form.
			int commandStatus = 3;
			int commandStatus2 = commandStatus + 1;
			
			int offset = 0;
			
			if (message.size() >= 5) {
				if (message.get(0).equalsIgnoreCase("80")) {
					offset = 2;
				}
				
				commandStatus = Integer.parseInt(message.get(commandStatus + offset), 16);
				commandStatus2 = Integer.parseInt(message.get(commandStatus2 + offset), 16);
				
				// only a 0x50 status with an unexpected second byte counts as an error
				if (commandStatus == 0x50) {
					returnMessage = commandStatus2 != 0x00 && commandStatus2 != 0x20;
				} else {
					// Any status other than 0x50 is treated as no error; frames shorter than 5 or
					// failing to parse fall through as errors (true).
					returnMessage = false;
				}
			}
		} catch (Exception e) {
		}
		
		return returnMessage;
	}

	/****************************************************************************************************/

	/************************
	 * RETURN INT[] FROM DATA CONTENT ONLY
	 ************************/
	public ArrayList<String> getData(ArrayList<String> message) {
		int offset = 0;
		ArrayList<String> tmp = new ArrayList<String>();

		if (message.get(0).equals("80")) {
			offset = 2;
		}

		// Copies from the command byte up to, but not including, the trailing checksum; for
		// example, 81 80 A3 05 A9 yields ["05"]. An empty list throws at get(0).
		for (int i = 3 + offset; i < message.size() - 1; i++) {
			tmp.add(message.get(i));
		}

		Logger.i("CMD", "getData:: " + tmp);

		return tmp;
	}

	public ArrayList<String> getDataOrNull(ArrayList<String> message) {
		ArrayList<String> tmp = null;

		// Returns null for null or empty input, and also when the frame is too short for subList
		// (for example, 3 bytes in short form); exactly 4 bytes gives an empty list.
		if (message != null && message.size() >= 1) {

			try {
				ArrayList<String> copy = (ArrayList<String>) message.clone();
				// The slice matches getData: from index 5 in long form or 3 in short form,
				// excluding the checksum.
				tmp = (copy.get(0).equals("80"))? new ArrayList<String>(copy.subList(5, copy.size()-1)) :new ArrayList<String>(copy.subList(3, copy.size()-1));
			} catch (Exception e) { }			
		}

		return tmp;
	}

	public ArrayList<Integer> getDataInt(ArrayList<String> message) {
		int offset = 0;
		ArrayList<Integer> tmp = new ArrayList<Integer>();

		if (message.get(0).equals("80")) {
			offset = 2;
		}

		// Same slice as getData, with each byte parsed from hex to an int.
		for (int i = 3 + offset; i < message.size() - 1; i++) {
			tmp.add(Integer.parseInt(message.get(i), 16));
		}

		Logger.i("CMD", "getDataInt:: " + tmp);

		return tmp;
	}
	/****************************************************************************************************/

	/************************
	 * DBM'S VERIFIED
	 ************************/
	public ArrayList<String> getVerifyFirmwareMessage(ArrayList<String> softwareDeviceList) {
		Logger.i("CMD","getVerifyFirmwareMessage");
		ArrayList<String> verifyFirmwareMessage = null;

		if(softwareDeviceList != null && softwareDeviceList.size() >= 0) {
			try {
				ArrayList<String> tmpSDevList = (ArrayList<String>) softwareDeviceList.clone();
				verifyFirmwareMessage         = new ArrayList<String>();

				// The first and last stored entries each supply their first four items, decoded by
				// Utils.decript after a leading "34" code. An empty list throws at get(0), and the
				// catch then returns null.
				ArrayList<String> firstSoftwareMessage = Utils.createMessageFromString(tmpSDevList.get(0));
				ArrayList<String> lastSoftwareMessage = Utils.createMessageFromString(tmpSDevList.get(tmpSDevList.size() - 1));
				verifyFirmwareMessage.add("34");
				verifyFirmwareMessage.add(Utils.decript(firstSoftwareMessage.get(0)));
				verifyFirmwareMessage.add(Utils.decript(firstSoftwareMessage.get(1)));
				verifyFirmwareMessage.add(Utils.decript(firstSoftwareMessage.get(2)));
				verifyFirmwareMessage.add(Utils.decript(firstSoftwareMessage.get(3)));

				verifyFirmwareMessage.add(Utils.decript(lastSoftwareMessage.get(0)));
				verifyFirmwareMessage.add(Utils.decript(lastSoftwareMessage.get(1)));
				verifyFirmwareMessage.add(Utils.decript(lastSoftwareMessage.get(2)));
				verifyFirmwareMessage.add(Utils.decript(lastSoftwareMessage.get(3)));
			} catch (Exception e) {
				verifyFirmwareMessage = null;
			}
		}
		return verifyFirmwareMessage;
	}

	public boolean checkCurrentFirmware(ArrayList<String> softwareDeviceMessages, ArrayList<String> message) {
		Logger.i("CMD","checkCurrentFirmware");
		if (message.size() > 4) {
			// The expected total is read from entries 1-4 as a big-endian 32-bit number; for
			// example, 00 00 01 2C is 300.
			long verification = Long.parseLong(message.get(1), 16) * 0x1000000 + Long.parseLong(message.get(2), 16) * 0x10000 + Long.parseLong(message.get(3), 16) * 0x100 + Long.parseLong(message.get(4), 16);
			long sum = 0;

			for (int i = 0; i < softwareDeviceMessages.size(); i++) {
				// Each stored entry must split into at least 260 items: items 4 to 259 are decoded
				// and summed, and a shorter entry throws out of this method.
				ArrayList<String> tmpArray = Utils.createMessageFromString(softwareDeviceMessages.get(i));

				for (int j = 0; j < 256; j++) {
					sum = sum + Long.parseLong(Utils.decript(tmpArray.get(j + 4)), 16);
				}
			}
			// The reduction is modulo 4294967295 (2^32 − 1), and the result must equal the
			// device's value exactly.
			sum = sum % 4294967295L;

			return (sum == verification);
		} else {
			return false;
		}
	}

	public ArrayList<String> protocolSequence(int cont, String[] pins) {
		ArrayList<String> message = new ArrayList<String>();

		// Case 1 sends "10 14 02" with both pins padded to two characters (pins needs at least two
		// elements); case 2 sends "10 10 00" and case 3 sends "10 11 00". Any other value returns
		// an empty list.
		switch (cont) {
		case 1:
			Logger.i("CMD","protocolSequence:: pins");
			String pin1 = (pins[0].length() < 2) ? "0" + pins[0] : pins[0];
			String pin2 = (pins[1].length() < 2) ? "0" + pins[1] : pins[1];

			message = Utils.createMessageFromString("10 14 02 " + pin1 + " " + pin2);
			break;
		case 2:
			Logger.i("CMD","protocolSequence:: 10 10 00");
			message = Utils.createMessageFromString("10 10 00");
			break;
		case 3:
			Logger.i("CMD","protocolSequence:: 10 11 00");
			message = Utils.createMessageFromString("10 11 00");
			break;
		}
		return message;
	}

	public int getVersion(ArrayList<String> receivedMessage) {
		Logger.i("CMD","getVersion");
		ArrayList<String> message = new ArrayList<String>();
		// In getData's slice, index 0 is the reply command byte, so index 2 is the third byte
		// after the header.
		message = getData(receivedMessage);
		return Integer.parseInt(message.get(2), 16);
	}

	public int getPlatform(ArrayList<String> receivedMessage) {
		Logger.i("CMD","getPlatform");
		ArrayList<String> message = new ArrayList<String>();
		message = getData(receivedMessage);
		return Integer.parseInt(message.get(1), 16);
	}

	public int getBootId(ArrayList<String> receivedMessage) {
		Logger.i("CMD","getBootId");
		ArrayList<String> message = new ArrayList<String>();
		message = getData(receivedMessage);
		return Integer.parseInt(message.get(4), 16);
	}

	public boolean checkForLibStart(ArrayList<String> messageReceived) {
		Logger.i("CMD","checkForLibStart");
		ArrayList<String> message = getData(messageReceived);
		// False when the data has fewer than two bytes; otherwise true only if its second byte is
		// 0x62.
		return (message.size() > 1) ? Integer.parseInt(message.get(1), 16) == 0x62 : false;
	}

	public int getSentCommand(ArrayList<String> sentMessage) {
		Logger.i("CMD","getSentCommand");
		int returnValue = SENT_NONE;

		try {
			// Indexes 3 and 4 are fixed, so only short-form frames are classified correctly; index
			// 4 was encrypted by createMessage and is decrypted here before comparing.
			String command = sentMessage.get(3);

			String tmp = (Security.Decrypt(sentMessage.get(4)));

			// The command byte is compared as exact text, so it must be uppercase, as "0F" is, to
			// match. Any exception, such as a short frame, leaves SENT_NONE.
			if (command.equals(CMD_COMMAND)) {
				if (tmp.equals("31")) {
					returnValue = SENT_COUNT_DTC;
				} if (tmp.equals("32")) {
					returnValue = SENT_GET_DTC;
				}
			} else if (command.equals(CMD_ACK)) {
				returnValue = SENT_ACK;
			}
		} catch (Exception e){ }
		return returnValue;
	}

	public ArrayList<Integer> getModuleBySearchingApplication(ArrayList<String> messageReceived) {
		Logger.i("CMD","getModuleBySearchingApplication:: " + messageReceived);
		ArrayList<Integer> data = getDataInt(messageReceived);
		ArrayList<Integer> result = new ArrayList<Integer>();

		BigInteger weightByte1 = new BigInteger("100", 16);
		BigInteger weightByte2 = new BigInteger("10000", 16);
		BigInteger weightByte3 = new BigInteger("1000000", 16);

		long value = 0;
		
		if (data.size() > 1) {
			// Skips data index 0 (the command byte) and reads little-endian groups of four; a
			// trailing partial group is ignored. For example, 78 01 00 00 00 02 01 00 00 gives 1
			// and 258.
			for (int i = 1; i + 3 < data.size(); i += 4) {
				value = data.get(i) + data.get(i + 1) * weightByte1.longValue() 
									+ data.get(i + 2) * weightByte2.longValue() 
									+ data.get(i + 3) * weightByte3.longValue();

				// The cast to int makes values at or above 2^31 negative.
				result.add((int) value);

			}
		}

		Logger.i("CMD","getModuleBySearchingApplication:: " + result);
		return result;
	}

	public void mpuStart() {
		Logger.i("CMD","startCommunicationMPU");
		ArrayList<String> message = new ArrayList<String>();
		message.add(CMD_MPU_START);
		bluetoothService.write(message);
	}

	public void mpuStop() {
		Logger.i("CMD","stopCommunicationMPU");
		ArrayList<String> message = new ArrayList<String>();
		message.add(CMD_MPU_STOP);
		bluetoothService.write(message);

	}

	public void mpuRead(int address) {
		Logger.i("CMD","readMPU");
		ArrayList<String> message = new ArrayList<String>();
		message.add(CMD_MPU_READ);
		// The address goes out least significant byte first, and toHexString does not pad, so
		// 0x0102 is sent as "2", "1", "0", "0".
		message.add(Integer.toHexString((address & 0xFF)));
		message.add(Integer.toHexString(((address >> 8) & 0xFF)));
		message.add(Integer.toHexString(((address >> 16) & 0xFF)));
		message.add(Integer.toHexString(((address >> 24) & 0xFF)));

		bluetoothService.write(message);
	}

	public void mpuReadKey() {
		Logger.i("CMD","readKeyMPU");
		ArrayList<String> message = new ArrayList<String>();
		message.add(CMD_MPU_KEY_READ);
		bluetoothService.write(message);
	}

	public void mpuReadBattery() {
		Logger.i("CMD","mpuReadBattery");
		ArrayList<String> message = new ArrayList<String>();
		message.add(CMD_MPU_BATTERY);
		bluetoothService.write(message);
	}

	public int get4DigitInt(ArrayList<String> receivedMessage) {
		int value = 0;

		// Bytes 1-4 are read little-endian after the reply code; for example, E2 78 56 34 12 gives
		// 0x12345678. A high byte of 0x80 or more makes the result negative.
		value |= Integer.parseInt(receivedMessage.get(1), 16) << 0;
		value |= Integer.parseInt(receivedMessage.get(2), 16) << 8;
		value |= Integer.parseInt(receivedMessage.get(3), 16) << 16;
		value |= Integer.parseInt(receivedMessage.get(4), 16) << 24;

		return value;
	}

	public boolean isMpuKeyReadResponse(String receivedMessage) {
		// Parses a single hex byte; non-hex input throws NumberFormatException, which is not
		// caught here or in the checks below.
		return Integer.parseInt(receivedMessage, 16) == CMD_MPU_KEY_READ_RESPONSE;
	}

	public boolean isMpuStartResponse(String receivedMessage) {
		return Integer.parseInt(receivedMessage, 16) == CMD_MPU_START_RESPONSE;
	}

	public boolean isMpuReadResponse(String receivedMessage) {
		return Integer.parseInt(receivedMessage, 16) == CMD_MPU_READ_RESPONSE;
	}

	public boolean isMpuStopResponse(String receivedMessage) {
		return Integer.parseInt(receivedMessage, 16) == CMD_MPU_STOP_RESPONSE;
	}

	public boolean isMpuReadBatteryResponse(String receivedMessage) {
		return Integer.parseInt(receivedMessage, 16) == CMD_MPU_BATTERY_RESPONSE;
	}

	public boolean isCommandResponse(String receivedMessage) {
		return Integer.parseInt(receivedMessage, 16) == CMD_COMMAND_RESPONSE;
	}

	public boolean isMpuTestResponse(String receivedMessage) {
		int message = Integer.parseInt(receivedMessage, 16);

		// Accepts the start, read and stop replies, but not the key or battery replies.
		return 	message == CMD_MPU_START_RESPONSE || message == CMD_MPU_READ_RESPONSE 
				|| message == CMD_MPU_STOP_RESPONSE;
	}
}
