/*
 * Sends a text request to a TCP server and returns its reply, framing both with a 4-byte header:
 * packet length in two bytes high first (header included), the 0xFC tag, and a session code.
 * encodeRequest builds the frame and encrypts the body with the two keys when encrypted is
 * nonzero; sendBytes opens one socket per call, writes, waits, then reads the length-prefixed
 * reply; decodeResponse checks the header and decrypts. The session code is shared state:
 * setSession sets it, and each decoded reply overwrites it and the encrypted flag, so later
 * requests carry the server's code. With setSession(1,1) the code is 3, bit 0x02 is set and bodies
 * are encrypted.
 */
package com.elnelor.common;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class CFSCP {
	 static int headerSize=4;
	static int protocolTag=0xFC;//252
	String cipherKey1="CIPHER_KEY_1_PLACEHOLDER";
	String cipherKey2="CIPHER_KEY_2_PLACEHOLDER";
	int encrypted;
	int groupId;
	int sessionCode;
	/**
	 * Gives 2 when the encryption bit is set and 0 otherwise; callers only test for nonzero.
	 */
	int extractEncryptBit(int value) {
		return value&0x02;
	}
	public void setSession(int groupId,int encrypted) {
		this.groupId=groupId;
		this.encrypted=encrypted;
		sessionCode=encrypted*2+groupId;
	}
	public void setKeys(String keys1,String keys2) {
		cipherKey1=keys1;
		cipherKey2=keys2;
	}
	
	/**
	 * Returns null when the stated length differs from recvLen, the tag is not 0xFC, or an
	 * exception is thrown.
	 */
	byte[] decodeResponse(byte[] bytes,int recvLen) {
		byte[] content = null;
		try {
			int lowbyte=StrCls.getByte(bytes[1]);
			int highbyte=StrCls.getByte(bytes[0]);
			int packetSize=highbyte*256+lowbyte;
			// The stated length includes the header and must equal the bytes received.
			if (packetSize!=recvLen) return null;
			int flag=StrCls.getByte(bytes[2]);
			 if (flag!=protocolTag) return null;
			sessionCode=StrCls.getByte(bytes[3]);
			int contentSize=recvLen-headerSize;
			byte[] cipher = new byte[bytes.length-headerSize];
			System.arraycopy(bytes, headerSize, cipher, 0, bytes.length-headerSize);
			encrypted=extractEncryptBit(sessionCode);
			if (this.encrypted!=0) {
			    content=StrCls.decryptBytes(cipher, cipher.length, cipherKey1, cipherKey2, false);
			}else
				content=cipher;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return content;
	}
	byte[] encodeRequest(String request) {
		try {
			byte[] result;
			if (this.encrypted!=0) {
				byte[] plainBytes = request.getBytes("utf-8");
				result=StrCls.encryptBytes(plainBytes, plainBytes.length, cipherKey1, cipherKey2, 0);
			}else
				result=request.getBytes("utf-8");
			byte sendBuffer[]=new byte[result.length+headerSize];
			// header: two-byte packet length, protocol tag, session code
			sendBuffer[0]=(byte) (sendBuffer.length/256);
			sendBuffer[1]=(byte) (sendBuffer.length%256);
			sendBuffer[2]=(byte)protocolTag;
			sendBuffer[3]=(byte)sessionCode;
			System.arraycopy(result, 0, sendBuffer, headerSize,result.length);
			return sendBuffer;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns null after a connect, write or read failure; the socket is closed in every case.
	 */
	byte[] sendBytes(String serverHost,int serverPort,byte[] sendBuffer,int timeout) {
		Socket client = new Socket();
		try {			
	            SocketAddress socketAddress = new InetSocketAddress(serverHost, serverPort); 
	            client.connect(socketAddress, timeout);
	            OutputStream outToServer = client.getOutputStream();
	            outToServer.write(sendBuffer);
	            try {
	    			// Gives the server time to answer.
	    			Thread.sleep(100);
	    		} catch (InterruptedException e) {
	    			e.printStackTrace();
	    		}//wait for 100 ms

	            InputStream inFromServer = client.getInputStream();
	            DataInputStream in = new DataInputStream(inFromServer);
	            // The reply is read whole, as long as its first two bytes say (header included): at
	            // most 65535 bytes, the largest length the header can hold.
	            byte[] recvBytes = new byte[65535];
	            in.readFully(recvBytes, 0, 2);
	            int recvLen = StrCls.getByte(recvBytes[0])*256+StrCls.getByte(recvBytes[1]);
	            // Math.max keeps the remaining count at zero or more when the stated length is
	            // below 2.
	            in.readFully(recvBytes, 2, Math.max(recvLen, 2)-2);
	            byte[] result = new byte[recvLen];
	    		System.arraycopy(recvBytes, 0, result, 0, recvLen);
	            return result;
	            
	        } catch (UnknownHostException e) {
	            e.printStackTrace();
	           
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            try {
	                client.close();
	            } catch (IOException e) {
	            }
	        }
		return null;
	}
	
	String sendMessage(String serverHost,int serverPort,String request,int timeout) {
			byte[] sendBytes=encodeRequest(request);
			byte[] recvBytes=sendBytes(serverHost,serverPort,sendBytes,timeout);
			// No reply after a network error, or a header error: the caller counts the empty text
			// as a failure.
			if(recvBytes==null)
				return "";
			byte[]result=decodeResponse(recvBytes,recvBytes.length);
			if(result==null)
				return "";
			String recvData="";
			try {
				recvData=new String(result,0,result.length,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return recvData;
	}
	/**
	 * Returns null on a network failure, an empty body, or a stated length that differs from the
	 * bytes received; the body is returned as received, without decryption.
	 */
	byte[] requestPayload(String serverHost,int serverPort,String request,int timeout) {			
			byte[] sendBytes=encodeRequest(request);
			byte[] recvBytes=sendBytes(serverHost,serverPort,sendBytes,timeout);
			if(recvBytes==null)
				return null;
			int lowbyte=StrCls.getByte(recvBytes[1]);
			int highbyte=StrCls.getByte(recvBytes[0]);
			// The packet length in bytes 0 and 1, high byte first, counts the 4-byte header too.
			int payloadSize=lowbyte+highbyte*256-headerSize;
			byte[] body=null;
			if (payloadSize==0) return body;
			if (payloadSize==recvBytes.length-headerSize) {
				 body = new byte[recvBytes.length-headerSize];
				System.arraycopy(recvBytes, headerSize, body, 0, recvBytes.length-headerSize);
			}
			return body;
	}


}
