package com.tencent.dbdj.baidu.duoku;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the game's operator-index server, which can't be had here. It runs beside the
 * start and the tests, not inside the app, on 127.0.0.1 at a free port: a GET whose query is
 * cmd=102 gets 200 and the operator index it was started with (an Aegis.CONNECTION_OPERATOR
 * value); anything else gets 404.
 */
class OperatorServer {

	private final HttpServer server;

	OperatorServer(int operatorIndex) throws IOException {
		byte[] body = String.valueOf(operatorIndex).getBytes(StandardCharsets.UTF_8);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			if ("GET".equals(exchange.getRequestMethod()) && "cmd=102".equals(exchange.getRequestURI().getQuery())) {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}

	/** The address for the setting aegis.server.url. */
	String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/?cmd=102";
	}

	void stop() {
		server.stop(0);
	}
}
