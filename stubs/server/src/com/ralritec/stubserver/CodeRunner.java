// Server stand-in: compiles and runs submitted code with the machine's own interpreters and
// compilers, with a time limit and the given standard input. Not part of the app.
package com.ralritec.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Runs one program: {@code CodeRunner.run("py", "print(input())", "hi")} gives a result whose
 * output is "hi\n". Languages are the app's ids: py, js (node), java, c, cpp. Others answer
 * {@link Result#isSupported()} false. A compile step failing gives {@link Result#isCompileError()}
 * with the compiler's messages as the error; a run over the time limit is killed and gives
 * {@link Result#isTimedOut()}.
 */
final class CodeRunner {
    static final long DEFAULT_TIME_LIMIT_MILLIS = 5000;
    private static final long COMPILE_TIME_LIMIT_MILLIS = 30000;
    private static final int OUTPUT_LIMIT = 64 * 1024;
    private static final Pattern PUBLIC_CLASS = Pattern.compile("public\\s+(?:final\\s+|abstract\\s+)*class\\s+([A-Za-z_$][\\w$]*)");
    private static final Pattern CLASS = Pattern.compile("\\bclass\\s+([A-Za-z_$][\\w$]*)");
    private static final Pattern MAIN = Pattern.compile("static\\s+void\\s+main\\s*\\(");

    private CodeRunner() {
    }

    static final class Result {
        private final boolean supported;
        private final boolean compileError;
        private final boolean timedOut;
        private final int exitCode;
        private final String output;
        private final String error;
        private final long timeMillis;

        Result(boolean supported, boolean compileError, boolean timedOut, int exitCode, String output, String error, long timeMillis) {
            this.supported = supported;
            this.compileError = compileError;
            this.timedOut = timedOut;
            this.exitCode = exitCode;
            this.output = output;
            this.error = error;
            this.timeMillis = timeMillis;
        }

        /** False when this machine has no interpreter or compiler for the language. */
        boolean isSupported() {
            return supported;
        }

        boolean isCompileError() {
            return compileError;
        }

        boolean isTimedOut() {
            return timedOut;
        }

        /** The program's exit code; -1 when it did not run to its end. */
        int getExitCode() {
            return exitCode;
        }

        /** Standard output of the program. */
        String getOutput() {
            return output;
        }

        /** Standard error of the program, or the compiler's messages, or why it did not run. */
        String getError() {
            return error;
        }

        /** Wall time of the run step (not the compile step). */
        long getTimeMillis() {
            return timeMillis;
        }

        /** True when the program compiled, ran to its end within the limit and exited with 0. */
        boolean isSuccess() {
            return supported && !compileError && !timedOut && exitCode == 0;
        }

        /** Output followed by the error text, as a console shows both. */
        String getCombinedOutput() {
            if (error == null || error.isEmpty()) {
                return output;
            }
            if (output.isEmpty() || output.endsWith("\n")) {
                return output + error;
            }
            return output + "\n" + error;
        }
    }

    static boolean supports(String language) {
        switch (normalize(language)) {
            case "py":
            case "js":
            case "java":
            case "c":
            case "cpp":
                return true;
            default:
                return false;
        }
    }

    static Result run(String language, String code, String input) {
        return run(language, code, input, DEFAULT_TIME_LIMIT_MILLIS);
    }

    static Result run(String language, String code, String input, long timeLimitMillis) {
        String lang = normalize(language);
        if (!supports(lang)) {
            return new Result(false, false, false, -1, "", "Language not supported: " + language, 0);
        }
        Path dir = null;
        try {
            dir = Files.createTempDirectory("coderun");
            String source = code == null ? "" : code;
            List<String> command;
            switch (lang) {
                case "py":
                    Files.write(dir.resolve("main.py"), source.getBytes(StandardCharsets.UTF_8));
                    command = Arrays.asList("python3", "-u", "main.py");
                    break;
                case "js":
                    Files.write(dir.resolve("main.js"), source.getBytes(StandardCharsets.UTF_8));
                    command = Arrays.asList("node", "main.js");
                    break;
                case "java": {
                    Matcher publicClass = PUBLIC_CLASS.matcher(source);
                    String fileName = publicClass.find() ? publicClass.group(1) : "Main";
                    Files.write(dir.resolve(fileName + ".java"), source.getBytes(StandardCharsets.UTF_8));
                    Result compiled = compile(dir, Arrays.asList("javac", "-encoding", "UTF-8", "-nowarn", fileName + ".java"));
                    if (compiled != null) {
                        return compiled;
                    }
                    command = Arrays.asList("java", "-Xss64m", "-cp", ".", mainClass(source, fileName));
                    break;
                }
                case "c":
                    Files.write(dir.resolve("main.c"), source.getBytes(StandardCharsets.UTF_8));
                    Result compiledC = compile(dir, Arrays.asList("gcc", "-O2", "-o", "main", "main.c", "-lm"));
                    if (compiledC != null) {
                        return compiledC;
                    }
                    command = Arrays.asList(dir.resolve("main").toString());
                    break;
                default:
                    Files.write(dir.resolve("main.cpp"), source.getBytes(StandardCharsets.UTF_8));
                    Result compiledCpp = compile(dir, Arrays.asList("g++", "-O2", "-std=c++17", "-o", "main", "main.cpp"));
                    if (compiledCpp != null) {
                        return compiledCpp;
                    }
                    command = Arrays.asList(dir.resolve("main").toString());
                    break;
            }
            Outcome outcome = exec(dir, command, input, timeLimitMillis);
            String error = outcome.error.replace(dir.toString() + File.separator, "");
            if (outcome.timedOut) {
                error = error + (error.isEmpty() || error.endsWith("\n") ? "" : "\n") + "Time limit exceeded";
            }
            return new Result(true, false, outcome.timedOut, outcome.timedOut ? -1 : outcome.exitCode, outcome.output, error, outcome.timeMillis);
        } catch (IOException e) {
            return new Result(false, false, false, -1, "", "Could not run " + language + ": " + e.getMessage(), 0);
        } finally {
            if (dir != null) {
                deleteTree(dir);
            }
        }
    }

    private static String normalize(String language) {
        if (language == null) {
            return "";
        }
        String lang = language.trim().toLowerCase();
        switch (lang) {
            case "python":
            case "python3":
            case "py3":
                return "py";
            case "javascript":
            case "node":
            case "nodejs":
                return "js";
            case "c++":
                return "cpp";
            default:
                return lang;
        }
    }

    /** Returns null when the compile step succeeded, else the failing result. */
    private static Result compile(Path dir, List<String> command) throws IOException {
        Outcome outcome = exec(dir, command, null, COMPILE_TIME_LIMIT_MILLIS);
        if (outcome.timedOut) {
            return new Result(true, true, true, -1, "", "Compilation timed out", 0);
        }
        if (outcome.exitCode != 0) {
            String messages = (outcome.output + outcome.error).replace(dir.toString() + File.separator, "");
            return new Result(true, true, false, outcome.exitCode, "", messages, 0);
        }
        return null;
    }

    /** The last class declared before the first main method, or the file's class. */
    private static String mainClass(String source, String fallback) {
        Matcher main = MAIN.matcher(source);
        if (!main.find()) {
            return fallback;
        }
        String name = fallback;
        Matcher declared = CLASS.matcher(source);
        while (declared.find() && declared.start() < main.start()) {
            name = declared.group(1);
        }
        return name;
    }

    private static final class Outcome {
        boolean timedOut;
        int exitCode;
        String output = "";
        String error = "";
        long timeMillis;
    }

    private static Outcome exec(Path dir, List<String> command, String input, long timeLimitMillis) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(new ArrayList<>(command)).directory(dir.toFile());
        long start = System.nanoTime();
        Process process = builder.start();
        Drain out = new Drain(process.getInputStream());
        Drain err = new Drain(process.getErrorStream());
        out.start();
        err.start();
        try (OutputStream stdin = process.getOutputStream()) {
            if (input != null && !input.isEmpty()) {
                stdin.write(input.getBytes(StandardCharsets.UTF_8));
                if (!input.endsWith("\n")) {
                    stdin.write('\n');
                }
            }
        } catch (IOException ignored) {
            // The program ended without reading all its input.
        }
        Outcome outcome = new Outcome();
        try {
            if (process.waitFor(timeLimitMillis, TimeUnit.MILLISECONDS)) {
                outcome.exitCode = process.exitValue();
            } else {
                outcome.timedOut = true;
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
                process.waitFor(2, TimeUnit.SECONDS);
                outcome.exitCode = -1;
            }
            outcome.timeMillis = (System.nanoTime() - start) / 1000000;
            out.join(2000);
            err.join(2000);
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            outcome.exitCode = -1;
        }
        outcome.output = out.text();
        outcome.error = err.text();
        return outcome;
    }

    private static final class Drain extends Thread {
        private final InputStream stream;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private boolean truncated;

        Drain(InputStream stream) {
            this.stream = stream;
            setDaemon(true);
        }

        @Override
        public void run() {
            byte[] buffer = new byte[8192];
            try {
                int n;
                while ((n = stream.read(buffer)) != -1) {
                    synchronized (this) {
                        int room = OUTPUT_LIMIT - bytes.size();
                        if (room > 0) {
                            bytes.write(buffer, 0, Math.min(room, n));
                        }
                        if (n > room) {
                            truncated = true;
                        }
                    }
                }
            } catch (IOException ignored) {
                // The process was killed.
            }
        }

        synchronized String text() {
            String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            return truncated ? text + "\n[output truncated]" : text;
        }
    }

    private static void deleteTree(Path dir) {
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException ignored) {
            // Left for the system to clear.
        }
    }
}
