/*
 * Stand-in for an NTP time server (UtilDateTime.getAtomicTime(server)), served on this machine over UDP.
 * It answers each request with this machine's clock shifted by a given number of milliseconds.
 * Start: java stubs.NtpStandIn <port, 123 for the code> <offset ms>
 */
package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

public class NtpStandIn extends Thread {

	private DatagramSocket _socket;
	private long _offsetMillis;

	public NtpStandIn(int nPort, long offsetMillis) throws Exception {
		_socket = new DatagramSocket(nPort, InetAddress.getByName("127.0.0.1"));
		_offsetMillis = offsetMillis;
		setDaemon(true);
		start();
	}

	public void close() {
		_socket.close();
	}

	public void run() {
		try {
			while (!_socket.isClosed()) {
				DatagramPacket packetIn = new DatagramPacket(new byte[48], 48);
				_socket.receive(packetIn);
				NtpV3Impl request = new NtpV3Impl();
				request.setDatagramPacket(packetIn);
				TimeStamp now = TimeStamp.getNtpTime(System.currentTimeMillis() + _offsetMillis);
				NtpV3Impl answer = new NtpV3Impl();
				answer.setMode(NtpV3Packet.MODE_SERVER);
				answer.setVersion(NtpV3Packet.VERSION_3);
				answer.setStratum(1);
				answer.setOriginateTimeStamp(request.getTransmitTimeStamp());
				answer.setReferenceTime(now);
				answer.setReceiveTimeStamp(now);
				answer.setTransmitTime(now);
				DatagramPacket packetOut = answer.getDatagramPacket();
				packetOut.setAddress(packetIn.getAddress());
				packetOut.setPort(packetIn.getPort());
				_socket.send(packetOut);
			}
		} catch (Exception e) {
			// socket closed
		}
	}

	public static void main(String[] args) throws Exception {
		new NtpStandIn(Integer.parseInt(args[0]), Long.parseLong(args[1])).join();
	}
}
