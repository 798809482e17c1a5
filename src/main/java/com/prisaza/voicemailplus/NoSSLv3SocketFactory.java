/*
 * Forwards every socket-creating call to the wrapped factory and passes the new socket through
 * noSSLv3. For an SSLSocket, that step resets the enabled protocol list without the "SSLv3" entry,
 * while plain sockets come back untouched. The cipher-suite queries are forwarded unchanged, so
 * the protocol list is the only difference from the wrapped factory.
 */
package com.prisaza.voicemailplus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a socket factory and leaves "SSLv3" out of every created socket's enabled protocols.
 */
public class NoSSLv3SocketFactory extends SSLSocketFactory {
	private final SSLSocketFactory delegate;

	public NoSSLv3SocketFactory(SSLSocketFactory delegate) {
		this.delegate = delegate;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	/**
	 * Keeps the enabled protocols in their order minus SSLv3 and sets them back. For example,
	 * {"SSLv3", "TLSv1"} becomes {"TLSv1"}.
	 */
	private static Socket noSSLv3(Socket s) {
		if (s instanceof SSLSocket) {
			SSLSocket ssl = (SSLSocket) s;
			List<String> keep = new ArrayList<String>();
			for (String p : ssl.getEnabledProtocols())
				if (!"SSLv3".equals(p))
					keep.add(p);
			ssl.setEnabledProtocols(keep.toArray(new String[keep.size()]));
		}
		return s;
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return noSSLv3(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket() throws IOException {
		return noSSLv3(delegate.createSocket());
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return noSSLv3(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return noSSLv3(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return noSSLv3(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return noSSLv3(delegate.createSocket(address, port, localAddress, localPort));
	}
}
