package com.bralatec.atlas.sdk.library;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.rules.ExternalResource;

/**
 * Points the stand-in agent's log at a temporary file for the length of one test.
 */
public final class AgentLog extends ExternalResource {

    private File file;

    @Override
    protected void before() throws IOException {
        // A fresh file for each test, so text() holds only what the agent logged during this test.
        file = File.createTempFile("agent", ".log");
        System.setProperty("mibsdk.stub.log", file.getPath());
    }

    @Override
    protected void after() {
        System.clearProperty("mibsdk.stub.log");
        file.delete();
    }

    /** The agent's log so far. */
    public String text() throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
