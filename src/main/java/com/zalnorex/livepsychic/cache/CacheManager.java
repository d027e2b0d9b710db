/*
 * Writes each object to its own file named by the key: a two-line header holding the expiry time
 * and the expired-read permission, then the object as JSON through Gson. get reads the header
 * first and parses the JSON only when the entry may be handed back. get never throws; any failure
 * reads as an absent, expired entry.
 */
package com.zalnorex.livepsychic.cache;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Keeps objects as JSON files in a folder, each with the time its lifetime ends, so that they
 * outlive the process.
 */
public class CacheManager {

    private final File directory;
    private final Gson gson = new Gson();

    public CacheManager(File directory) {
        this.directory = directory;
    }

    /**
     * The object stored under the key. Past its lifetime it is marked expired, and it is handed
     * back only when it was stored with allowExpiredRead.
     */
    public Result get(String key, Class<?> type) {
        // The key is used directly as the file name, so it must be a valid name inside directory.
        File file = new File(directory, key);
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            long expiresAt = Long.parseLong(reader.readLine());
            boolean allowExpiredRead = Boolean.parseBoolean(reader.readLine());
            // Expiry is inclusive: an entry stored at time T with a 60-second lifetime counts as
            // expired from T+60000 ms on.
            boolean expired = System.currentTimeMillis() >= expiresAt;
            Object object = expired && !allowExpiredRead ? null : gson.fromJson(reader, type);
            return new Result(object, expired);
        } catch (IOException | RuntimeException e) {
            return new Result(null, true);
        }
    }

    public void put(String key, Object object, Class<?> type, int lifetimeSeconds, boolean allowExpiredRead) {
        // Creates the folder on the first write; if that fails, the write below fails too and the
        // error is only printed.
        directory.mkdirs();
        try (Writer writer = new FileWriter(new File(directory, key))) {
            // Multiplying by 1000L keeps the sum in long; 3,000,000 seconds would overflow an int
            // once turned into milliseconds.
            writer.write((System.currentTimeMillis() + lifetimeSeconds * 1000L) + "\n" + allowExpiredRead + "\n");
            gson.toJson(object, type, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
