/*
 * Sorts real files from a temporary folder with FileComparator in each SortMode and compares the
 * resulting name order. In the Type and Name modes the folder comes before every file.
 */
package com.pelvino.triton.filecache;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file picker's sort orders. */
public class FileComparatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private List<String> sorted(FileComparator.SortMode mode, File... files) {
        // Sorts a copy, so the varargs array passed in keeps its order.
        File[] copy = files.clone();
        Arrays.sort(copy, new FileComparator(mode));
        String[] names = new String[copy.length];
        for (int i = 0; i < copy.length; i++)
            names[i] = copy[i].getName();
        return Arrays.asList(names);
    }

    @Test
    public void directoriesComeFirstThenFilesByTypeThenName() throws Exception {
        File dir = folder.newFolder("zeta");
        File b = folder.newFile("b.txt");
        File a = folder.newFile("A.txt");
        File pdf = folder.newFile("c.pdf");
        // Type mode groups by extension, so c.pdf comes before both .txt files, which are then
        // ordered by name.
        assertEquals(Arrays.asList("zeta", "c.pdf", "A.txt", "b.txt"),
                sorted(FileComparator.SortMode.Type, b, pdf, dir, a));
        // Name mode puts all files in name order after the folder, regardless of extension.
        assertEquals(Arrays.asList("zeta", "A.txt", "b.txt", "c.pdf"),
                sorted(FileComparator.SortMode.Name, pdf, b, dir, a));
    }

    @Test
    public void sizeSortsFilesAscending() throws Exception {
        File big = folder.newFile("big");
        java.nio.file.Files.write(big.toPath(), new byte[100]);
        File small = folder.newFile("small");
        java.nio.file.Files.write(small.toPath(), new byte[1]);
        // One byte sorts before 100 bytes, even though "big" would come first by name.
        assertEquals(Arrays.asList("small", "big"), sorted(FileComparator.SortMode.Size, big, small));
    }
}
