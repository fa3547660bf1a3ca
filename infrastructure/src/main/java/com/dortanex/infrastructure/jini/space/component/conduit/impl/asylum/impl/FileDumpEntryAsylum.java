/*
 * Logs an UnusableEntryException and, when it carries a partial entry, saves that entry twice:
 * once with Java serialization to a fresh temp file, then as Gson JSON to a sibling file. The JSON
 * file's path comes from the binary file's path, so the JSON step writes only after the temp file
 * has been created, even if the binary write later failed. IO failures in either step are logged
 * and never rethrown, so a dump problem cannot interrupt the caller's handling of the bad entry.
 */
package com.dortanex.infrastructure.jini.space.component.conduit.impl.asylum.impl;

import com.google.gson.Gson;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.asylum.EntryAsylum;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;

import net.jini.core.entry.UnusableEntryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDumpEntryAsylum implements EntryAsylum {

    @Override
    public void commitBecauseOf(UnusableEntryException e) {
        // A null exception is ignored entirely: nothing is logged or written.
        if (e != null) {
            logger.info("Details of unusable " + (e.partialEntry != null ? e.partialEntry.getClass().getName() : "Entry") +
                    ": Caught by " + e + " (partial entry is " + e.partialEntry + ", unusable fields are: " +
                    render(e.unusableFields) + ", root cause(s) are: " + render(e.nestedExceptions));

            // Only the partial entry can be dumped; unusable fields and nested causes appear in
            // the log line above and nowhere else.
            if (e.partialEntry != null) {
                // Declared outside the try so the JSON step can reuse the path even when writing
                // the binary dump failed part-way.
                File tempFile = null;
                try {
                    tempFile = File.createTempFile("partial-entry", ".ser");
                    logger.debug("Dumping unusable entry to (binary): " + tempFile.getPath());
                    try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(tempFile))) {
                        oos.writeObject(e.partialEntry);
                    }
                    logger.info("Partial, unusable entry dumped to (binary): " + tempFile.getPath());

                } catch(IOException ex) {
                    logger.error("Failed to dump partial unusable entry to file: " + ex, ex);
                }

                try {
                    // Serializing once up front means a Gson failure jumps straight to the catch
                    // before any JSON file is created.
                    gson.toJson(e.partialEntry);
                    if (tempFile != null) {

                        // Swaps the extension to make the companion name, e.g.
                        // /tmp/partial-entry123.ser becomes /tmp/partial-entry123.json.
                        File jsonTempFile = new File(tempFile.getAbsolutePath().replaceAll("\\.ser", ".json"));
                        jsonTempFile.createNewFile();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(jsonTempFile)));
                        logger.debug("Dumping unusable entry to (json): " + jsonTempFile.getPath());
                        writer.write(gson.toJson(e.partialEntry));
                        writer.close();
                        logger.info("Partial, unusable entry dumped to (json): " + jsonTempFile.getPath());
                    }
                } catch(Exception ex) {
                    logger.error("Failed to dump partial unusable entry as JSON", ex);
                }
            }
        }
    }

    /**
     * Null or empty arrays give a fixed placeholder; otherwise the List form is returned, e.g. [a,
     * b].
     */
    private String render(Object[] stuff) {
        if (stuff == null || stuff.length == 0) {
            return "(nonestuff)";
        }
        return Arrays.asList(stuff).toString();
    }

    private static final Logger logger = LoggerFactory.getLogger(FileDumpEntryAsylum.class);
    private static Gson gson = new Gson();
}
