/*
 * Checks Texture loading from assets and from disk. A file that exists but is not an image gives a
 * failed load that still carries data, a PNG loads, and a load from disk leaves no descriptor open
 * on its file. openHandles counts those descriptors through /proc/self/fd; the database test uses
 * it as well.
 */
package uk.co.evrirel.vision.ar.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextureTest {

    /** How many of this process's file descriptors are open on the file. */
    public static long openHandles(File file) throws IOException {
        // The canonical form resolves symlinks in the temporary directory, so it can equal the
        // resolved paths that the /proc links point to; this works only where /proc exists, as on
        // Linux.
        Path path = file.getCanonicalFile().toPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    // Each entry is a link to the file behind one open descriptor; an entry that
                    // closes between listing and reading throws and is counted as no match.
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void anUndecodableAssetGivesTheBlankTexture() {
        // A font asset exists and opens but does not decode as an image.
        Texture texture = new Texture("fonts/AudiType-Normal.ttf");
        texture.loadTextureFromAsset(RuntimeEnvironment.getApplication().getAssets());
        assertFalse(texture.mSuccess);
        // After a failed decode the texture still holds data, four bytes long, rather than null.
        assertEquals(4, texture.getData().length);

        Texture icon = new Texture("ic_hotspot.png");
        icon.loadTextureFromAsset(RuntimeEnvironment.getApplication().getAssets());
        assertTrue(icon.mSuccess);
    }

    @Test
    public void aDiskLoadLeavesTheFileClosed() throws IOException {
        // The asset is copied to a real temporary file because the disk load reads from a path.
        File png = File.createTempFile("texture", ".png");
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open("ic_hotspot.png")) {
            Files.copy(in, png.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        Texture texture = new Texture(png.getAbsolutePath());
        texture.loadTextureFromDisk();
        assertTrue(texture.mSuccess);
        // Zero means every stream the load opened on the file was closed again.
        assertEquals(0, openHandles(png));
    }
}
