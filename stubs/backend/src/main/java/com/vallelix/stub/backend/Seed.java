package com.vallelix.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Loads the seed data of the backend stand-in and holds the date formats the app's Gson reads. */
final class Seed {
    /** java.util.Date fields (the app's Gson date format). */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxx").withZone(ZoneOffset.UTC);
    /** ZonedDateTime fields and plain ISO-8601 text. */
    static final DateTimeFormatter ZONED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").withZone(ZoneOffset.UTC);
    private static final Pattern REL = Pattern.compile("@([dzsi])([+-])((?:\\d+[dhm])+)");
    private static final Pattern PART = Pattern.compile("(\\d+)([dhm])");

    static JsonObject load() {
        String file = System.getProperty("backend.seed");
        try (Reader r = file != null ? new java.io.FileReader(file, StandardCharsets.UTF_8)
            : new InputStreamReader(Seed.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)) {
            return resolve(new JsonParser().parse(r), System.currentTimeMillis()).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("seed data unreadable", e);
        }
    }

    /** Replaces the relative time markers of the seed by values of the right format. */
    private static JsonElement resolve(JsonElement e, long now) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) x.setValue(resolve(x.getValue(), now));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, resolve(a.get(i), now));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = REL.matcher(e.getAsString());
            if (m.matches()) {
                long delta = 0;
                for (Matcher p = PART.matcher(m.group(3)); p.find(); ) {
                    long n = Long.parseLong(p.group(1));
                    delta += n * switch (p.group(2)) { case "d" -> 86_400_000L; case "h" -> 3_600_000L; default -> 60_000L; };
                }
                long t = now + (m.group(2).equals("-") ? -delta : delta);
                return switch (m.group(1)) {
                    case "d" -> new JsonPrimitive(date(t));
                    case "s" -> new JsonPrimitive(t / 1000);
                    default -> new JsonPrimitive(zoned(t));
                };
            }
        }
        return e;
    }

    static String date(long t) {
        return DATE.format(Instant.ofEpochMilli(t));
    }

    static String zoned(long t) {
        return ZONED.format(Instant.ofEpochMilli(t));
    }

    /** Millis of a date as the app writes it: either format above, epoch millis, or Date.toString(). */
    static long parse(String s) {
        if (s.matches("-?\\d+")) return Long.parseLong(s);
        try {
            return java.time.OffsetDateTime.parse(s, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli();
        } catch (RuntimeException ignored) {
            // other forms below
        }
        for (String f : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "EEE MMM dd HH:mm:ss zzz yyyy", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat p = new SimpleDateFormat(f, Locale.US);
                p.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                return p.parse(s).getTime();
            } catch (ParseException ignored) {
                // next form
            }
        }
        throw Http.bad("unreadable date " + s);
    }
}
