// Rewrites libraries built on the old support library (android.support.*) to androidx with Google's
// Jetifier (jetifier-processor), as the Android Gradle plugin does with android.enableJetifier:
// classes, layouts and manifest of each AAR. build/resources.sh runs it with the Jetifier jars that
// Maven copies to <build dir>/jetifier.
// Usage: java -cp '<build dir>/jetifier/*' build/Jetify.java IN.aar OUT.aar [IN.aar OUT.aar]...
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;
import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Rewrites each input AAR from the old support library to androidx and writes it to its paired
 * output path, all in one Jetifier run. The arguments are read as input/output pairs, collected in
 * argument order, then handed to a single processor built from Jetifier's bundled default config.
 * Each output's directory must exist and any earlier output is removed before the processor runs.
 */
public class Jetify {
    public static void main(String[] args) {
        // Inputs come in pairs, so an empty or odd-length argument list is rejected before any
        // file is touched; with three arguments, for example, the third input would have no
        // output.
        if (args.length == 0 || args.length % 2 != 0) {
            throw new IllegalArgumentException("usage: Jetify IN.aar OUT.aar [IN.aar OUT.aar]...");
        }
        // A linked set keeps the pairs in the order they were given.
        Set<FileMapping> files = new LinkedHashSet<>();
        for (int i = 0; i < args.length; i += 2) {
            File out = new File(args[i + 1]);
            // The output's directory is created and an old output deleted first, so each run
            // writes a fresh file instead of building on a previous result.
            out.getParentFile().mkdirs();
            out.delete();
            files.add(new FileMapping(new File(args[i]), out));
        }
        // The mapping comes from Jetifier's bundled default config; the flags below keep the
        // forward support-to-androidx direction with a fallback for types the config doesn't know.
        Processor processor = Processor.Companion.createProcessor4(
                ConfigParser.INSTANCE.loadDefaultConfig(),
                false,  // reversedMode: support -> androidx
                false,  // rewritingSupportLib
                true,   // useFallbackIfTypeIsMissing
                false,  // allowAmbiguousPackages
                false,  // stripSignatures
                null,   // dataBindingVersion
                TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        processor.transform2(files, true, false);
    }
}
