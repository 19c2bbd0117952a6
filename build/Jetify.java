/*
 * Copies a jar entry by entry into a new jar, rewriting each class file with ASM so that type
 * names under the prefixes in MAP take their replacements, while every other entry is copied byte
 * for byte. main builds one Remapper over MAP, then streams the input zip and remaps classes
 * before writing each entry under its own name.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * SmartRefreshLayout's jars still name the old support library's classes: this rewrites a jar
 * (args: in, out) with their androidx names, as Jetifier does for an Android build.
 */
public class Jetify {
    /**
     * Pairs of internal-name prefix and replacement, tried in order with the first match winning,
     * so the ViewPager entry must stay ahead of the wider android/support/v4/view/ prefix or
     * ViewPager would land in androidx/core/view.
     */
    static final String[][] MAP = {
        {"android/support/annotation/", "androidx/annotation/"},
        {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
        {"android/support/v4/view/", "androidx/core/view/"},
        {"android/support/v4/content/", "androidx/core/content/"},
        {"android/support/v4/widget/NestedScrollView", "androidx/core/widget/NestedScrollView"},
        {"android/support/v4/app/", "androidx/fragment/app/"},
        {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
        {"android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout"},
        {"android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"},
    };

    public static void main(String[] args) throws Exception {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                for (String[] m : MAP) {
                    // Only the matched prefix is swapped: android/support/v4/content/ContextCompat
                    // becomes androidx/core/content/ContextCompat, and a name matching no prefix
                    // comes back unchanged.
                    if (name.startsWith(m[0])) return m[1] + name.substring(m[0].length());
                }
                return name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] b = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    // With flags 0 the writer keeps the frames and stack sizes it is given instead
                    // of recomputing them, so the referenced classes never have to be loaded.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(b).accept(new ClassRemapper(writer, remapper), 0);
                    b = writer.toByteArray();
                }
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(b);
                out.closeEntry();
            }
        }
    }
}
