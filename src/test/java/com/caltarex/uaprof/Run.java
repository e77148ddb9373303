package com.caltarex.uaprof;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Runs a main class of the project in a new JVM, as the README does, in a working directory. */
public class Run {

  public final int status;
  public final String out;

  private Run(int status, String out) {
    this.status = status;
    this.out = out;
  }

  /** jvmArgs are the arguments before the class name (-Dname=value), args those after it. */
  public static Run java(Path dir, String input, List<String> jvmArgs, String mainClass,
      String... args) throws Exception {
    List<String> cmd = new ArrayList<>();
    cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.addAll(jvmArgs);
    cmd.add(mainClass);
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
    p.getOutputStream().close();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new Run(p.waitFor(), out);
  }

  /** ProvisioningTool with the given config file (null: none) and command. */
  public static Run tool(Path dir, String config, String... command) throws Exception {
    List<String> args = new ArrayList<>();
    if (config != null)
      args.add(config);
    args.addAll(List.of(command));
    return java(dir, "", List.of(), ProvisioningTool.class.getName(), args.toArray(new String[0]));
  }

  /** The absolute path of a file of the project's examples folder. */
  public static String example(String name) {
    return new File("examples", name).getAbsolutePath();
  }

  /**
   * Serves the given bodies by path on a local port (404 for any other path), and logs each GET
   * path it answers.
   */
  public static HttpServer serve(Map<String, String> bodies, List<String> log) throws Exception {
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      log.add(path);
      String body = bodies.get(path);
      byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    return server;
  }

  public static String url(HttpServer server, String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }
}
