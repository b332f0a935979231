/*
 * Provides two build commands chosen by the first argument. "unpack" extracts AARs, merges their
 * jars into one class directory, rewrites their resources for aapt v1, and records what it found
 * in res-dirs.txt, packages.txt and asset-dirs.txt. "aapt" reads those three lists back from the
 * same directory, merges assets into merged-assets, and runs "aapt package". These list files are
 * the only state the two commands share, so unpack must run first and both must be given the same
 * AARS directory.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android build steps that plain Maven lacks, run with the JDK's source launcher.
 *
 * unpack AAR_FILES AARS_OUT CLASSES_OUT
 *   Unzips every AAR, merges its classes.jar and libs/*.jar into CLASSES_OUT, makes its res/ readable by
 *   Debian's aapt (v1), and writes AARS_OUT/res-dirs.txt and AARS_OUT/packages.txt.
 * aapt AAPT FRAMEWORK_APK MANIFEST APP_RES AARS GEN_DIR APK_OUT ASSETS EXTRA_PACKAGE...
 *   Links the app's resources and assets over the AARs' into APK_OUT and writes the R classes into GEN_DIR.
 */
public class AndroidRes {
    /**
     * Any other first argument throws with that argument as the message, so a mistyped command
     * fails the build instead of doing nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("unpack")) unpack(Paths.get(args[1]), Paths.get(args[2]), Paths.get(args[3]));
        else if (args[0].equals("aapt")) aapt(args);
        else throw new IllegalArgumentException(args[0]);
    }

    /**
     * Each AAR is handled in turn. An AAR without a manifest, assets or res simply adds nothing to
     * the matching list.
     */
    static void unpack(Path aarFiles, Path out, Path classesOut) throws IOException {
        Files.createDirectories(classesOut);
        // The three lists follow the sorted AAR order, so the files written from them are stable
        // between runs.
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>(), assetDirs = new ArrayList<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarFiles)) {
            // Only direct children ending in ".aar" are taken. Sorting fixes which AAR's copy of a
            // class or asset wins, because later ones overwrite earlier ones.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // Strips only a trailing ".aar". For example, "core-1.2.aar" unpacks into
            // OUT/core-1.2.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = out.resolve(name);
            // Clears the previous extraction so files dropped from a newer AAR do not linger.
            deleteTree(dir);
            // A null filter keeps every entry of the AAR itself.
            unzip(aar, dir, null);
            Path libs = dir.resolve("libs");
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
            // Keeps entries outside META-INF, plus the .kotlin_module files inside it. For
            // example, "a/B.class" and "META-INF/x.kotlin_module" are kept, and
            // "META-INF/MANIFEST.MF" is dropped. A class already in CLASSES_OUT is overwritten by
            // a later jar.
            for (Path jar : jars) unzip(jar, classesOut, n -> !n.startsWith("META-INF/") || n.endsWith(".kotlin_module"));
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                // A regex over the raw text, so the first package="..." anywhere in the manifest
                // is taken.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                // A package shared by two AARs is listed once, so it reaches --extra-packages only
                // once.
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
            // Paths are made absolute so the aapt step can use them from any working directory.
            if (Files.isDirectory(dir.resolve("assets"))) assetDirs.add(dir.resolve("assets").toAbsolutePath().toString());
            Path res = dir.resolve("res");
            // A res tree holding only empty directories is neither rewritten nor passed to aapt.
            if (Files.isDirectory(res) && hasFiles(res)) {
                sanitize(res);
                resDirs.add(res.toAbsolutePath().toString());
            }
        }
        // Each file is written even when empty, one absolute path or package per line, so the aapt
        // step can read them unconditionally.
        Files.write(out.resolve("res-dirs.txt"), resDirs);
        Files.write(out.resolve("packages.txt"), packages);
        Files.write(out.resolve("asset-dirs.txt"), assetDirs);
    }

    /** Like Android's build, the app's assets are merged over those of its AARs. */
    static Path mergeAssets(Path aars, Path appAssets) throws IOException {
        // Rebuilt from scratch on every call, so assets removed from the app or an AAR do not
        // survive.
        Path merged = aars.resolve("merged-assets");
        deleteTree(merged);
        List<Path> dirs = new ArrayList<>();
        // Needs the asset-dirs.txt written by unpack; reading fails if unpack has not run.
        for (String d : Files.readAllLines(aars.resolve("asset-dirs.txt"))) dirs.add(Paths.get(d));
        // The app's directory is copied last, so REPLACE_EXISTING lets its files override
        // same-named AAR assets.
        if (Files.isDirectory(appAssets)) dirs.add(appAssets);
        for (Path dir : dirs) try (Stream<Path> s = Files.walk(dir)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Keeps the path relative to its source root. For example, ASSETS/fonts/a.ttf
                // becomes merged-assets/fonts/a.ttf.
                Path target = merged.resolve(dir.relativize(f).toString());
                Files.createDirectories(target.getParent());
                Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The directory exists only if at least one file was copied; the caller checks this before
        // passing -A.
        return merged;
    }

    /**
     * Does nothing if the directory is missing.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts every entry before its parent directory, because Files.delete
            // refuses non-empty directories.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    /**
     * True if a regular file exists at any depth.
     */
    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    /**
     * Receives the entry name exactly as stored in the zip, with "/" separators.
     */
    interface NameFilter { boolean keep(String name); }

    /**
     * Directory entries are skipped; parent directories are created from the paths of the files
     * that need them.
     */
    static void unzip(Path zip, Path to, NameFilter filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || (filter != null && !filter.keep(e.getName()))) continue;
                // Normalising resolves "..", so an entry such as "../x" lands outside `to` and is
                // skipped by the next check.
                Path target = to.resolve(e.getName()).normalize();
                if (!target.startsWith(to)) continue;
                Files.createDirectories(target.getParent());
                // Copies only the current entry's bytes and replaces any existing file.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static final Pattern ID_REF = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");
    /**
     * Two alternatives cover either attribute order; exactly one of groups 1 and 2 holds the name.
     */
    static final Pattern ID_DECL = Pattern.compile("<item[^>]*type=\"id\"[^>]*name=\"([^\"]+)\"|<item[^>]*name=\"([^\"]+)\"[^>]*type=\"id\"");

    /** aapt v1 can't read some aapt2-era forms; rewrite them and declare every id the files refer to. */
    static void sanitize(Path res) throws IOException {
        // `used` is a TreeSet, so the generated ids come out sorted and the file is identical
        // between runs.
        Set<String> used = new TreeSet<>(), declared = new HashSet<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            // Every .xml file at any depth is scanned for id references, not just layouts.
            files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path f : files) {
            String text = Files.readString(f), orig = text;
            // Rewrites and declarations apply only in values* folders, such as values or
            // values-v21.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                // For example, <id name="x"/> becomes <item type="id" name="x"/>.
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // Drops format from android: attrs when format follows the name. For example,
                // <attr name="android:textColor" format="color"/> becomes <attr
                // name="android:textColor"/>.
                text = text.replaceAll("(<attr[^>]*name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                // The same rewrite for the order where format precedes name.
                text = text.replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
                // Declarations are read after the rewrite, so converted <id> elements count as
                // declared.
                Matcher d = ID_DECL.matcher(text);
                while (d.find()) declared.add(d.group(1) != null ? d.group(1) : d.group(2));
            }
            Matcher m = ID_REF.matcher(text);
            while (m.find()) used.add(m.group(1));
            // Only files that changed are written back.
            if (!text.equals(orig)) Files.writeString(f, text);
        }
        // Ids declared in this res tree are not generated again. For example, a layout using
        // @+id/title with no matching item yields <item type="id" name="title"/>.
        used.removeAll(declared);
        used.removeIf(n -> n.startsWith("android:"));
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : used) b.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        // Some AARs have no plain values folder, so it is created before writing.
        Files.createDirectories(res.resolve("values"));
        // Written even when there are no ids, giving an empty <resources> element.
        Files.writeString(res.resolve("values/zz_aapt1_ids.xml"), b.append("</resources>\n"));
    }

    /**
     * Expects args as: aapt binary, framework APK, manifest, app res, AARS, gen dir, APK out,
     * assets, then extra packages.
     */
    static void aapt(String[] args) throws Exception {
        Path aars = Paths.get(args[5]);
        // The app's res is the first -S, before every AAR res dir added below.
        List<String> cmd = new ArrayList<>(List.of(args[1], "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", args[3], "-I", args[2], "-J", args[6], "-F", args[7], "-S", args[4]));
        for (String dir : Files.readAllLines(aars.resolve("res-dirs.txt"))) { cmd.add("-S"); cmd.add(dir); }
        List<String> pkgs = new ArrayList<>(Files.readAllLines(aars.resolve("packages.txt")));
        // AAR packages come first, then the extra packages from the command line. For example,
        // ["a.b", "c.d"] is passed as "a.b:c.d".
        pkgs.addAll(Arrays.asList(args).subList(9, args.length));
        cmd.add("--extra-packages");
        cmd.add(String.join(":", pkgs));
        // Assets are merged on each run, so this step needs no separate merge command.
        Path assets = mergeAssets(aars, Paths.get(args[8]));
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // aapt is given output locations whose directories may not exist yet, so they are created
        // first.
        Files.createDirectories(Paths.get(args[6]));
        Files.createDirectories(Paths.get(args[7]).getParent());
        // inheritIO sends aapt's output straight to the build log.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit becomes an exception, which makes the launcher itself exit with an
        // error.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }
}
