package ralvavik.nexnpc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;

/**
 * Comprueba el origen de NexNPC: lee el .jar real en disco y verifica que ciertas
 * entradas existan y esten firmadas con el certificado esperado. Si no es asi, lo deja
 * en el log; no bloquea nada ni cambia el comportamiento del mod.
 *
 * Solo lee, no modifica nada, y ante la duda no acusa: mejor no avisar que un aviso falso.
 */
public final class Origin {

    /** Autor del mod, mostrado en el log al cargar. */
    public static final String AUTHOR = "Sample Author / Example Games";

    /** Marca que acompana al autor en el log. */
    static final String MARK = "nx-249f16b4a2fdef809f877991a9cc8337";

    /** Firma esperada: SHA-256 del certificado (DER) del firmante. */
    private static final String FINGERPRINT =
            "d12b16f1118cd15be3b39d08e34887de62bc4cf7b73c754d94167a0087948366";

    /** Entradas que deben estar en el jar y firmadas; si falta una, el jar fue alterado. */
    private static final String[] CHECKED = {
            "ralvavik/nexnpc/NexNPC.class",
            "ralvavik/nexnpc/Origin.class",
            "META-INF/neoforge.mods.toml"
    };

    /**
     * Null until the first call to official(); after that it holds the result, so the jar is read
     * at most once per run unless calls overlap.
     */
    private static Boolean official;

    private Origin() {}

    /** true si no hay indicio de alteracion. */
    public static boolean official() {
        if (official == null) official = check();
        return official;
    }

    private static boolean check() {
        try {
            net.neoforged.neoforgespi.language.IModFileInfo info =
                    ModList.get().getModFileById("nexnpc");
            // No mod file registered under "nexnpc" means there is nothing to inspect, so no
            // warning.
            if (info == null) return true;
            Path path = info.getFile().getFilePath();
            // Not a regular file on disk, such as an unpacked folder: nothing to check, so treat
            // as official.
            if (!Files.isRegularFile(path)) return true;
            // The true flag turns on signature verification. An entry is only checked once its
            // bytes have been read to the end.
            try (JarFile jar = new JarFile(path.toFile(), true)) {
                for (String entry : CHECKED) {
                    JarEntry e = jar.getJarEntry(entry);
                    if (e == null) return false;                       // falta una entrada
                    try (java.io.InputStream in = jar.getInputStream(e)) {
                        in.readAllBytes();          // verifica el digest y carga los firmantes
                    }
                    // Code signers are only known after the full read above. An unsigned entry
                    // gives null, which trusted() rejects.
                    if (!trusted(e.getCodeSigners())) return false;    // firma no reconocida
                }
                return true;
            }
        } catch (SecurityException | IOException e) {
            // SecurityException is a RuntimeException, so it must stay caught before the generic
            // catch below. Otherwise a digest mismatch would be reported as official.
            return false;                 // jar adulterado / corrupto: no confiamos
        } catch (RuntimeException e) {
            NexNPC.LOGGER.warn("NexNPC origin check failed: {}", e.toString());
            return true;                  // entorno raro: ante la duda, no acusar
        }
    }

    private static boolean trusted(java.security.CodeSigner[] signers) {
        if (signers == null) return false;
        try {
            // digest() resets the instance, so one MessageDigest serves every certificate.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (java.security.CodeSigner s : signers) {
                // Every certificate in each signer's chain is compared, not only the signer's own.
                for (java.security.cert.Certificate c : s.getSignerCertPath().getCertificates()) {
                    if (FINGERPRINT.equals(java.util.HexFormat.of().formatHex(
                            md.digest(c.getEncoded())))) return true;
                }
            }
        } catch (Exception ignored) {}
        // Reached when no certificate matched or hashing threw: not trusted.
        return false;
    }

    /** Registra autor y marca en el log, y avisa si la copia no es la oficial. */
    static void announce() {
        NexNPC.LOGGER.info("NexNPC by {} [{}]", AUTHOR, MARK);
        // The first call here runs the jar check.
        if (!official()) {
            NexNPC.LOGGER.warn("NexNPC: this copy was modified or is not the official release. "
                    + "Official NexNPC by {} is published on CurseForge.", AUTHOR);
        }
    }
}
