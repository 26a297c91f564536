/*
 * Each input file goes through an external merge sort. Lines are read into memory and, every
 * 500,000 lines, sorted by the text before the first comma and written out as a numbered run file.
 * The remaining lines form a last run. The runs are then merged through a priority queue ordered
 * by key and then run index, written to the output, and deleted. List.sort is stable and ties go
 * to the lower run index, which holds earlier input lines, so equal keys come out in input order.
 */
package org.apache.atlas.tools.BackingStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.commons.lang.StringUtils;

/**
 * Sorts CSV files of key,value lines by key, each "name.csv" into "name-sorted.csv", as the sink
 * loading needs them: runs of lines sorted in memory, then merged. Lines with the same key keep
 * their order.
 */
public class FileSortAndMerge {
    /**
     * Bounds how many lines are held at once: a 1,200,000-line file gives runs of 500,000, 500,000
     * and 200,000 lines.
     */
    private static final int    LINES_PER_RUN = 500_000;
    private static final String CSV           = ".csv";

    public void run(List<String> files) throws IOException {
        for (String file : files) {
            // "a/rel.csv" becomes "a/rel-sorted.csv"; a name that does not end in ".csv" just gets
            // "-sorted.csv" appended.
            sort(new File(file), new File(StringUtils.removeEnd(file, CSV) + "-sorted" + CSV));
        }
    }

    /**
     * A line with no comma is its own key, so "k1" and "k1,v" share the key "k1".
     */
    private static String key(String line) {
        int comma = line.indexOf(',');

        return comma < 0 ? line : line.substring(0, comma);
    }

    private void sort(File input, File output) throws IOException {
        List<File> runs = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(input))) {
            List<String> lines = new ArrayList<>();

            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
                // writeRun clears the list after writing it, so the following lines start the next
                // run.
                if (lines.size() >= LINES_PER_RUN) {
                    runs.add(writeRun(lines, output, runs.size()));
                }
            }
            // A final run is always written, and it is empty when the input is empty or its size
            // is an exact multiple of LINES_PER_RUN. An empty run's first readLine is null, so it
            // adds nothing to the merge, and empty input still yields an empty output file.
            runs.add(writeRun(lines, output, runs.size()));
        }
        merge(runs, output);
        runs.forEach(File::delete);
    }

    private File writeRun(List<String> lines, File output, int index) throws IOException {
        // Run files are named after the output, e.g. "rel-sorted.csv.run0", "rel-sorted.csv.run1".
        File run = new File(output.getPath() + ".run" + index);

        lines.sort(Comparator.comparing(FileSortAndMerge::key));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(run))) {
            for (String line : lines) {
                writer.write(line);
                writer.newLine();
            }
        }
        lines.clear();
        return run;
    }

    /** Each queue item is {line, run index, reader}; ties go to the earlier run. */
    private void merge(List<File> runs, File output) throws IOException {
        // Each run is already sorted, so the queue holds at most one line per run, its current
        // head. Polling the smallest key, then the lowest run index, yields the global order: key
        // "a" from run0 is written before key "a" from run1.
        PriorityQueue<Object[]> heads   = new PriorityQueue<>(Comparator.comparing((Object[] h) -> key((String) h[0])).thenComparing(h -> (Integer) h[1]));
        List<BufferedReader>    readers = new ArrayList<>();

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(output))) {
            for (int i = 0; i < runs.size(); i++) {
                BufferedReader reader = new BufferedReader(new FileReader(runs.get(i)));
                String         line   = reader.readLine();

                readers.add(reader);
                if (line != null) {
                    heads.add(new Object[] {line, i, reader});
                }
            }
            while (!heads.isEmpty()) {
                Object[] head = heads.poll();
                // The run's next line is read before writing so it can replace the polled head; a
                // null means that run is exhausted and drops out.
                String   next = ((BufferedReader) head[2]).readLine();

                writer.write((String) head[0]);
                writer.newLine();
                if (next != null) {
                    heads.add(new Object[] {next, head[1], head[2]});
                }
            }
        } finally {
            // Readers are closed even when writing fails; the run files are only deleted by sort
            // after merge returns normally.
            for (BufferedReader reader : readers) {
                reader.close();
            }
        }
    }
}
