/*
 * Tests drive the ISSTransitPlotter panel through its own buttons, replacing only its chooser
 * field with one that returns a preset file without showing a dialog. They then check the log text
 * and the path.kml and path.goo files written into a temporary folder. The chooser is replaced
 * before each click, so the open step gets the alert file and the directory step gets the output
 * folder. Helpers write alert text as ASCII, run the Open, directory and Save steps in order, and
 * use regexes to pull coordinates and map centres out of the output.
 */
package com.torreren.ISSTransitPlotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the panel's own buttons headless. Only the file dialog is replaced, by a chooser that
 * answers with the file a user would pick.
 */
public class ISSTransitPlotterTest {

    /**
     * Observer header lines; with these, the saved map is expected to centre on 40.7128, -74.006,
     * the W longitude turned negative.
     */
    static final String OBSERVER =
        "    latitude: 40.7128 N\n" +
        "   longitude:  74.0060 W\n";
    // A record with its closest line second, then a one-line Venus record that ends the file.
    static final String TWO_RECORDS =
        " 1.00 SW Dec 12 061655  44.0 122.00  252  40.6000  -73.9000        4.5 y\n" +
        " 0.50 NE Dec 12 061701  45.0 123.45  250  40.7000  -74.0000        4.5 y\n" +
        "\n" +
        " 0.80 N  Dec 12 081530  30.0 200.00  400  41.0000  -75.0000        3.0 2\n";

    /**
     * A fresh folder per test serves both as the place alert files are written and as the output
     * directory that read() looks in.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    ISSTransitPlotter plotter = new ISSTransitPlotter();

    /** Stands in for the dialog: the user picks the given file and presses the approve button. */
    void choose(final File answer) {
        // Both dialog methods are overridden, and showOpenDialog routes through showDialog, so
        // either call the panel makes returns the preset answer.
        plotter.fc = new JFileChooser() {
            @Override
            public int showOpenDialog(Component parent) {
                return showDialog(parent, null);
            }

            @Override
            public int showDialog(Component parent, String approveButtonText) {
                // The file is selected before returning approve, so a later getSelectedFile call
                // sees it.
                setSelectedFile(answer);
                return APPROVE_OPTION;
            }
        };
    }

    File alert(String text) throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), text.getBytes("US-ASCII"));
        return file;
    }

    /** Open, Select Output File Directory and Save, as a user would; returns the log. */
    String save(File input, File dir) {
        // Each chooser swap must come before the click that uses it; Save uses the file and
        // directory the two earlier steps picked.
        choose(input);
        plotter.openButton.doClick();
        choose(dir);
        plotter.optionsButton.doClick();
        plotter.saveButton.doClick();
        return plotter.log.getText();
    }

    String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), "US-ASCII");
    }

    /** The coordinate lines of each line string with this name, one entry per record. */
    static List<String> coordinates(String kml, String name) {
        List<String> found = new ArrayList<>();
        // DOTALL lets the lazy groups span lines while staying inside one name-to-coordinates
        // block; group 1 holds the indented coordinate lines, e.g. "      -73.9,40.6,10\n
        // -74.0,40.7,10\n". The name is used as a regex as it stands.
        Matcher m = Pattern.compile("<name>" + name + "</name>.*?<coordinates>\n(.*?)    </coordinates>",
                Pattern.DOTALL).matcher(kml);
        while (m.find()) found.add(m.group(1));
        return found;
    }

    @Test
    public void openNamesTheFileAndOffersTheDirectoryChoice() throws IOException {
        File input = alert(TWO_RECORDS);
        choose(input);
        plotter.openButton.doClick();
        assertTrue(plotter.log.getText().contains("ISS Transit Prediction Alert File:" + input.getAbsolutePath()));
        assertTrue(plotter.optionsButton.isEnabled());
        assertFalse(plotter.saveButton.isEnabled());
    }

    @Test
    public void selectingTheDirectoryNamesItAndOffersSave() throws IOException {
        choose(alert(TWO_RECORDS));
        plotter.openButton.doClick();
        choose(tmp.getRoot());
        plotter.optionsButton.doClick();
        assertTrue(plotter.log.getText().contains("Output Directory: " + tmp.getRoot().getAbsolutePath()));
        assertTrue(plotter.saveButton.isEnabled());
    }

    @Test
    public void saveWritesOneFolderAndMarkerPerRecord() throws IOException {
        // Observer header plus two records; the first record has two lines and the Venus record
        // has one.
        String log = save(alert(OBSERVER + TWO_RECORDS), tmp.getRoot());
        assertTrue(log, log.contains("Records Found: 2\n"));
        assertTrue(log, log.contains("Status: Success"));

        String kml = read("path.kml");
        // The placemark is expected to carry the second line's time, 06:17:01, the line with 0.50
        // in its first column; y in the last column is expected to give "Lunar (sunlit)" and 2 to
        // give "Venus".
        assertTrue(kml.contains("<Folder> <name>Lunar (sunlit) ISS Transit</name>\n"
                + "<Placemark> <name>Lunar (sunlit), Dec 12 06:17:01</name>"));
        assertTrue(kml.contains("<Folder> <name>Venus ISS Transit</name>\n"
                + "<Placemark> <name>Venus, Dec 12 08:15:30</name>"));
        // One coordinate line is expected per input line, in longitude,latitude,10 order.
        assertEquals(Arrays.asList("      -73.9,40.6,10\n      -74.0,40.7,10\n", "      -75.0,41.0,10\n"),
                coordinates(kml, "Center Line"));

        String goo = read("path.goo");
        Matcher center = Pattern.compile("map.setCenter\\(new GLatLng\\((\\S+), (\\S+)\\), 7\\);").matcher(goo);
        assertTrue(goo, center.find());
        assertEquals(40.7128, Double.parseDouble(center.group(1)), 1e-9);
        assertEquals(-74.006, Double.parseDouble(center.group(2)), 1e-9);
        int lunar = goo.indexOf("createMarker(point, icon2, \"<b>Lunar (sunlit), ");
        int venus = goo.indexOf("createMarker(point, icon5, \"<b>Venus, ");
        // lunar > 0 also proves that the lunar marker was found; Venus must follow it, keeping
        // input order.
        assertTrue(goo, lunar > 0 && venus > lunar);
    }

    @Test
    public void helpExplainsTheSteps() {
        plotter.helpButton.doClick();
        assertTrue(plotter.log.getText().contains("Select the directory where the program is to write the plot files"));
        assertTrue(plotter.log.getText().contains("path.kml: A Google Earth plot file"));
    }

    @Test
    public void aboutGivesTheVersion() {
        plotter.aboutButton.doClick();
        assertTrue(plotter.log.getText().contains("ISS Transit Prediction Path Plotter, Version 2.1"));
    }

    @Test
    public void saveFailsOnMissingInputMissingFolderAndBadObserverLine() throws IOException {
        String log = save(new File(tmp.getRoot(), "missing.txt"), tmp.getRoot());
        assertTrue(log, log.contains("Unable to open file: "));
        assertTrue(log, log.contains("Status: Failed"));

        // A fresh panel keeps the earlier run's log from satisfying the next checks.
        plotter = new ISSTransitPlotter();
        log = save(alert(TWO_RECORDS), new File(tmp.getRoot(), "missing"));
        assertTrue(log, log.contains("Output Directory / File Selection Error: missing / path.kml"));
        assertTrue(log, log.contains("Status: Failed"));

        plotter = new ISSTransitPlotter();
        // The letter O in "4O" makes the latitude unreadable, so the run must abort before any
        // records are counted.
        File input = alert("    latitude: 4O.7128 N\n" + TWO_RECORDS);
        log = save(input, tmp.getRoot());
        assertTrue(log, log.contains("Incorrect File Format: " + input.getName()));
        assertTrue(log, log.contains("Operation Aborted"));
        assertFalse(log.contains("Records Found"));
    }

    @Test
    public void fractionalLineKeepsTheDatePrefixAndTakesItsSeconds() throws IOException {
        // The second line has fractional seconds and an empty elevation column; n in the last
        // column gives the plain "Lunar" name.
        save(alert(
            " 1.00 NE Dec 12 061701  45.0 123.45  250  40.7000  -74.0000        4.5 n\n" +
            " 0.50 NE Dec 12 061705.25    123.45  250  40.8000  -74.1000        4.5 n\n" +
            "end\n"), tmp.getRoot());
        assertTrue(read("path.kml").contains("<Placemark> <name>Lunar, Dec 12 06:17:05.25</name>"));
    }

    /** Great-circle distance in km on the sphere the program uses. */
    static double distance(double[] a, double[] b) {
        // This is the sphere on which one arc-minute is one nautical mile: 1.852 × 10800/π ≈
        // 6366.71 km.
        double radius = 1.852 * (10800.0 / Math.PI);
        double dLat = Math.toRadians(b[1] - a[1]);
        double dLon = Math.toRadians(b[0] - a[0]);
        // Haversine term; arrays are [longitude, latitude], the KML order, so index 1 is latitude.
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * radius * Math.asin(Math.sqrt(h));
    }

    static double[] point(String coordinates) {
        // Drops the altitude field that follows longitude and latitude.
        String[] parts = coordinates.trim().split(",");
        return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    @Test
    public void limitLinesLieTheLineMilesFromTheCentreOnOppositeSides() throws IOException {
        save(alert(
            " 1.00 NE Dec 12 061701  45.0 123.45  250  40.0000  -74.0000        5.0 y\n" +
            " 0.50 NE Dec 12 061705  45.0 123.45  250  40.1000  -74.1000        5.0 y\n" +
            "end\n"), tmp.getRoot());
        String kml = read("path.kml");
        // This is the second input line's point, kept in [longitude, latitude] order.
        double[] centre = {-74.1, 40.1};
        double[] limit1 = point(coordinates(kml, "Limit 1").get(0));
        double[] limit2 = point(coordinates(kml, "Limit 2").get(0));
        // The last column, 5.0, is taken as miles: 5.0 × 1.60934 = 8.0467 km.
        double km = 5.0 * 1.60934;
        assertEquals(km, distance(centre, limit1), 1e-6);
        assertEquals(km, distance(centre, limit2), 1e-6);
        // The two limits are 2 × 8.0467 km apart only if they sit on opposite sides of the centre
        // on one great circle.
        assertEquals(2 * km, distance(limit1, limit2), 1e-6);
    }
}
