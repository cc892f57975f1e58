/*
 * Converts a text file of ISS transit prediction records into two plot files in a chosen
 * directory: a KML document (path.kml) and a JavaScript map script (path.goo). The buttons must be
 * used in order: choosing an input file enables the directory choice, and choosing a directory
 * enables saving. The save handler reads the file line by line. A run of consecutive lines whose
 * coordinate columns parse forms one record, and its centre line, two offset limit lines and
 * closest point are gathered in shared string fields. Any line that fails to parse flushes the
 * open record into the output text. Both outputs are held in memory and written only if the whole
 * file was read without an exception.
 */
package com.torreren.ISSTransitPlotter;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The panel is also its own listener, and all working state lives in fields reused from run to
 * run, so the save branch resets the per-run fields before each pass.
 */
public class ISSTransitPlotter extends JPanel  implements ActionListener {
        
        JButton openButton;
        JButton optionsButton;
        JButton saveButton;
        JButton quitButton;
        JButton helpButton;
        JButton aboutButton;
        JTextArea log;
        /**
         * One chooser serves both the file dialog and the directory dialog, so its selection mode
         * is set again before each showing.
         */
        JFileChooser fc;
        File infile;
        File dir;
        String infileName;
        String infileString;
        /**
         * Set only when a directory is chosen; the names are fixed, so each run replaces the files
         * of any earlier run in that directory.
         */
        File kmlOutfile;
        File gooOutfile;
        String kmlOutfileName;
        String gooOutfileName;
        String kmlOutfileString;
        String gooOutfileString;
        /**
         * Opens the KML document and defines the two line styles that the placemarks reference by
         * styleUrl, "cp" for the centre line and "path" for the limit lines.
         */
        String kmlHeaderString = 
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<kml xmlns=\"http://earth.google.com/kml/2.0\">\n" +
            "<Document>\n" +
            "  <description>ISS Transit Paths</description>\n" +
            "<Style id=\"cp\"><LineStyle><color>7fffff00</color><width>3</width></LineStyle></Style>\n" +
            "<Style id=\"path\"><LineStyle><color>7f0000ff</color><width>3</width></LineStyle></Style>";
        String kmlTrailerString = "</Document>\n</kml>\n";
        /**
         * Stay null until the save branch opens them; the input reader is closed in the finally
         * block whatever happens.
         */
        BufferedReader inputStream = null;
        PrintWriter kmlOutputStream = null;
        PrintWriter gooOutputStream = null;
        /**
         * Per-record accumulators: the kml strings are placemarks still open at their coordinates
         * element, and the goo strings are polyline point arrays still open; each is closed and
         * copied into the output when a record ends.
         */
        String kmlCpString, kmlP1String, kmlP2String, gooCpString, gooP1String, gooP2String;
        double pi = Math.PI;
        /**
         * Serves as a sphere radius in km for the offset formulas and evaluates to about 6366.7;
         * dividing a distance in km by it gives an angle in radians.
         */
        double radius_km = 1.852 * (10800.0 / pi);
        /**
         * lat1/lon1 hold the previous centre point in radians, with -1 meaning none yet; lat2/lon2
         * hold the current one; lat3/lon3 and lat4/lon4 are the two limit points; tc1/tc2 are the
         * perpendicular bearings in degrees and c1/c2 the same bearings in radians; d is the
         * offset as an angle.
         */
        double lat, lon, miles, km, d, lat1, lat2, d1, lat3, lat4, lon1, lon2, d2, lon3, lon4, tc1, tc2, c1, c2;
        String transitType;
        char transitChar;
        /**
         * reportFlag is true while a record is open; reportCount counts the records flushed so
         * far.
         */
        boolean reportFlag;
        int reportCount;
        /**
         * myDist is the smallest closestDist seen in the current record and starts at 1000;
         * issMiles and pathMiles are copied from the line that set it.
         */
        double range, issMiles, pathMiles, myDist, closestDist;
        /**
         * The character in column 22 decides how the date fields of the closest line are read.
         */
        char valid;
        String date, myDir, myAlt, myAz;
        /**
         * Holds the closest point in degrees until the flush, where it is converted in place to
         * radians for the heading calculation.
         */
        double centerPointlat, centerPointlon, myHeading, myLat, myLon;
        char myN, myW;
        /**
         * The three FirstLine flags track whether a polyline array is still empty, so that commas
         * go only between points.
         */
        boolean lineOK, fileOk, abort, gooCpFirstLine, gooP1FirstLine, gooP2FirstLine;
        /**
         * A digit string appended to "icon" to pick one of the icon1 to icon8 variables that the
         * map script preamble defines.
         */
        String iconType;

	/**
	 * Lays out the button row and the log. Of the first three buttons only Open starts enabled;
	 * the other two are enabled in turn by actionPerformed.
	 */
	public ISSTransitPlotter() {


		super(new BorderLayout());

                // A read-only log of 25 rows by 40 columns; it also sets the window's packed size
                // through the scroll pane.
                log = new JTextArea(25,40);
                log.setMargin(new Insets(5,5,5,5));
                log.setEditable(false);

                JScrollPane logScrollPane = new JScrollPane(log);

                fc = new JFileChooser();

		openButton = new JButton("Open ISS Transit Prediction Alert Text File...");
                openButton.addActionListener(this);
                openButton.setEnabled(true);

                optionsButton = new JButton("Select Output File Directory ...");
                optionsButton.addActionListener(this);
                optionsButton.setEnabled(false);

		saveButton = new JButton("Save Plot Files");
                saveButton.addActionListener(this);
                saveButton.setEnabled(false);

		quitButton = new JButton("Quit");
                quitButton.addActionListener(this);
                quitButton.setEnabled(true);

		helpButton = new JButton("Help");
                helpButton.addActionListener(this);
                helpButton.setEnabled(true);

		aboutButton = new JButton("About");
                aboutButton.addActionListener(this);
                aboutButton.setEnabled(true);

                JPanel buttonPanel = new JPanel();
                buttonPanel.add(openButton);
                buttonPanel.add(optionsButton);
                buttonPanel.add(saveButton);
                buttonPanel.add(quitButton);
                buttonPanel.add(helpButton);
                buttonPanel.add(aboutButton);
  
		// The buttons run across the top and the log fills the rest of the panel.
		add(buttonPanel, BorderLayout.PAGE_START);
		add(logScrollPane, BorderLayout.CENTER);
}

/**
 * Dispatches on the event source. Swing runs this on the event dispatch thread, so the whole
 * conversion in the save branch blocks the window until it returns.
 */
public void actionPerformed(ActionEvent e) {

        if (e.getSource() == openButton) {
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            int returnVal = fc.showOpenDialog(ISSTransitPlotter.this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
               infile = fc.getSelectedFile();
               infileName = infile.getName();
               log.append("ISS Transit Prediction Alert File:" + infile.getAbsolutePath() + ".\n");
               // Moving the caret to the end scrolls the log to the newest text; the same step
               // follows the log appends throughout.
               log.setCaretPosition(log.getDocument().getLength());
               // Enabled only after a file is chosen, so the save branch cannot run with no input
               // file.
               optionsButton.setEnabled(true);
               }
        }
        else if (e.getSource() == optionsButton) {
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int returnVal = fc.showDialog(ISSTransitPlotter.this, "Select");
            if (returnVal == JFileChooser.APPROVE_OPTION) {
               dir = fc.getSelectedFile();
               log.append("Output Directory: " + dir.getAbsolutePath() + ".\n");
               log.setCaretPosition(log.getDocument().getLength());
               saveButton.setEnabled(true);
               // Both output files are named inside the chosen directory, and the save button is
               // enabled only from here, so kmlOutfile and gooOutfile are set whenever save runs.
               kmlOutfile = new File(dir ,"path.kml");
               gooOutfile = new File(dir ,"path.goo");
               kmlOutfileName = kmlOutfile.getName();
               gooOutfileName = gooOutfile.getName();
               }
        }
        else if (e.getSource() == saveButton) {

          // Disabled while a run is in progress; all three are enabled again at the end, whether
          // the run succeeded or failed.
          openButton.setEnabled(false);
          optionsButton.setEnabled(false);
          saveButton.setEnabled(false);

          log.append("\nStarting...\n");
          log.setCaretPosition(log.getDocument().getLength());

          kmlOutfileString = "";
          gooOutfileString = "";


          // The same opening text is rebuilt after each flush further down, so the two copies must
          // be kept in step.
          kmlCpString =
          "<Placemark>\n" +
          "  <name>Center Line</name>\n" +
          "  <styleUrl>#cp</styleUrl>\n" +
          "  <LineString>\n" +
          "    <extrude>1</extrude>\n" +
          "    <tessellate>1</tessellate>\n" +
          "    <altitudeMode>clampedToGround</altitudeMode>\n" +
          "    <coordinates>\n";

          kmlP1String =
          "<Placemark>\n" +
          "  <name>Limit 1</name>\n" +
          "  <styleUrl>#path</styleUrl>\n" +
          "  <LineString>\n" +
          "    <extrude>1</extrude>\n" +
          "    <tessellate>1</tessellate>\n" +
          "    <altitudeMode>clampedToGround</altitudeMode>\n" +
          "    <coordinates>\n";

          kmlP2String =
          "<Placemark>\n" +
          "  <name>Limit 2</name>\n" +
          "  <styleUrl>#path</styleUrl>\n" +
          "  <LineString>\n" +
          "    <extrude>1</extrude>\n" +
          "    <tessellate>1</tessellate>\n" +
          "    <altitudeMode>clampedToGround</altitudeMode>\n" +
          "    <coordinates>\n";

          gooCpString =
          "\nvar polyline = new GPolyline([\n";

          gooP1String =
          "\nvar polyline = new GPolyline([\n";

          gooP2String =
          "\nvar polyline = new GPolyline([\n";

          // Sentinels for a fresh run: lat1/lon1 at -1 mean no previous point, myDist at 1000 lets
          // any smaller distance win, and abort stays true unless the read loop finishes.
          lat1 = -1; 
          lon1 = -1; 
          transitType = "?";
          reportFlag = false;
          reportCount = 0;
          issMiles = -1;
          pathMiles = -1; 
          myDist = 1000.;
          closestDist = 1000.;
          date = "?";
          myDir = "?";
          myAlt = "?";
          myAz = "?";
          centerPointlat = -1;
          centerPointlon = -1;
          myLat = -1;
          myLon = -1;
          abort = true;
          gooCpFirstLine = true;
          gooP1FirstLine = true;
          gooP2FirstLine = true;
          iconType = "?";
          fileOk = false;

          // Output files are only opened once the input file could be opened
          try {
               inputStream = new BufferedReader(new FileReader(infile));
               try {
                    kmlOutputStream = new PrintWriter(new FileWriter(kmlOutfile));
                    try {
                         // fileOk becomes true only once all three files are open; if this last
                         // one fails, the KML writer that was already opened is closed here.
                         gooOutputStream = new PrintWriter(new FileWriter(gooOutfile));
                         fileOk = true;
                    } catch (IOException ex) {
                         kmlOutputStream.close();
                         log.append("Output Directory / File Selection Error: " + dir.getName() + " / " + gooOutfileName + "\n");
                         log.setCaretPosition(log.getDocument().getLength());
                    }
               } catch (IOException ex) {
                    log.append("Output Directory / File Selection Error: " + dir.getName() + " / " + kmlOutfileName + "\n");
                    log.setCaretPosition(log.getDocument().getLength());
               }
          } catch (IOException ex) {
               // When the input cannot be opened, no output file is created.
               log.append("Unable to open file: " + infile.getAbsolutePath() + "\n");
               log.setCaretPosition(log.getDocument().getLength());
          }

          try {
            // When fileOk is false, the loop is never entered, so a null inputStream is never
            // read. At the end of the input, an empty line is taken once while a record is still
            // open, so the last record is flushed like the others.
            while (fileOk && ((infileString = inputStream.readLine()) != null
                   || (reportFlag && (infileString = "").isEmpty()))) 
            {
              // Observer latitude header: the label starts at column 4, the value is in columns 14
              // to 20 and the hemisphere letter is in column 22, so anything but N gives a
              // negative latitude. A bad number here is not caught locally and ends the run as a
              // format error.
              if (infileString.regionMatches(4, "latitude:", 0, 9)) {
                myLat = Double.valueOf(infileString.substring(14, 21));
                myN = infileString.charAt(22);
                if (myN != 'N') myLat = -myLat;
                myLat = Math.toRadians(myLat);
              }
              // Observer longitude header: the label starts at column 3, the value is in columns
              // 14 to 21 and the letter is in column 23; anything but W is negated, so myLon ends
              // up west-positive, in radians.
              if (infileString.regionMatches(3, "longitude:", 0, 10)) {
                myLon = Double.valueOf(infileString.substring(14, 22));
                myW = infileString.charAt(23);
                if (myW != 'W') myLon = -myLon;
                myLon = Math.toRadians(myLon);

                // Assigns rather than appends, so any markers built before this line are
                // discarded; the longitude line must come before the first record for the records
                // to reach path.goo.
                gooOutfileString = "var map = new GMap2(document.getElementById(\"map\"));\n";
                gooOutfileString = gooOutfileString.concat("map.setCenter(new GLatLng(");
                gooOutfileString = gooOutfileString.concat(Double.toString(Math.toDegrees(myLat)));
                gooOutfileString = gooOutfileString.concat(", ");
                // Negating myLon turns it back into an east-positive longitude for the map centre;
                // for example, 122.0 W gives a centre longitude of -122.0.
                gooOutfileString = gooOutfileString.concat(Double.toString(Math.toDegrees(-myLon)));
                gooOutfileString = gooOutfileString.concat("), 7);\n");
                gooOutfileString = gooOutfileString.concat("map.addControl(new GLargeMapControl());\n");
                gooOutfileString = gooOutfileString.concat("map.addControl(new GOverviewMapControl());\n");
                gooOutfileString = gooOutfileString.concat("map.addControl(new GMapTypeControl());\n");
                gooOutfileString = gooOutfileString.concat("\n");
                gooOutfileString = gooOutfileString.concat("function createIcon(number) {\n");
                gooOutfileString = gooOutfileString.concat("  var icon = new GIcon();\n");
                gooOutfileString = gooOutfileString.concat("  icon.image = \"http://pictures.plotter-site.example/ISSTransits/predictions/maps/icons/icon\" + number + \".png\";\n");
                gooOutfileString = gooOutfileString.concat("  icon.iconSize = new GSize(32, 32);\n");
                gooOutfileString = gooOutfileString.concat("  icon.iconAnchor = new GPoint(16, 32);\n");
                gooOutfileString = gooOutfileString.concat("  icon.infoWindowAnchor = new GPoint(16, 1);\n");
                gooOutfileString = gooOutfileString.concat("\n");
                gooOutfileString = gooOutfileString.concat("  return icon;\n");
                gooOutfileString = gooOutfileString.concat("}\n");

                gooOutfileString = gooOutfileString.concat("\n");
                gooOutfileString = gooOutfileString.concat("function createMarker(point, icon, text) {\n");
                gooOutfileString = gooOutfileString.concat("  var marker = new GMarker(point, icon);\n");
                gooOutfileString = gooOutfileString.concat("  GEvent.addListener(marker, \"click\", function() {\n");
                gooOutfileString = gooOutfileString.concat("    marker.openInfoWindowHtml(text);\n");
                gooOutfileString = gooOutfileString.concat("  });\n");
                gooOutfileString = gooOutfileString.concat("  return marker;\n");
                gooOutfileString = gooOutfileString.concat("}\n");

                gooOutfileString = gooOutfileString.concat("\n");
                // Defines the eight icon variables that the iconType values 1 to 8 select.
                gooOutfileString = gooOutfileString.concat("icon1 = createIcon(1);\n");
                gooOutfileString = gooOutfileString.concat("icon2 = createIcon(2);\n");
                gooOutfileString = gooOutfileString.concat("icon3 = createIcon(3);\n");
                gooOutfileString = gooOutfileString.concat("icon4 = createIcon(4);\n");
                gooOutfileString = gooOutfileString.concat("icon5 = createIcon(5);\n");
                gooOutfileString = gooOutfileString.concat("icon6 = createIcon(6);\n");
                gooOutfileString = gooOutfileString.concat("icon7 = createIcon(7);\n");
                gooOutfileString = gooOutfileString.concat("icon8 = createIcon(8);\n\n");
              }

              // Every line goes through this parse, header lines included, so the values are reset
              // first and a failed parse cannot reuse the previous line's numbers.
              lineOK = true;
              lat = 0;
              lon = 0;
              miles = 0;
              range = 0;
              valid='?';
              try {
              // Latitude in columns 41 to 48, longitude in 50 to 58 and the offset in miles in 66
              // to 69 are required; a short or non-numeric line sets lineOK false, which ends any
              // open record.
              lat = Double.valueOf(infileString.substring(41, 49));
              lon = Double.valueOf(infileString.substring(50, 59));
              miles = Double.valueOf(infileString.substring(66, 70));
              } catch (StringIndexOutOfBoundsException ex) {
                lineOK = false; 
              } catch (NumberFormatException ex) {
                lineOK = false; 
              }
              // Range and the validity character are optional; a failed read leaves them at 0 and
              // '?'.
              try {
                  range = Double.valueOf(infileString.substring(36, 40));
              } catch (StringIndexOutOfBoundsException ex) {
              } catch (NumberFormatException ex) {
              }
              try {
                  valid = infileString.charAt(22);
              } catch (StringIndexOutOfBoundsException ex) {
              } catch (NumberFormatException ex) {
              }
              if (lineOK) {

                // Defaults to Solar with icon 1 when column 71 is missing or holds none of the
                // listed characters; y, n, 1, 2, 4, 5 and 6 select icons 2 to 8.
                transitType = "Solar";
                iconType = "1";
                try {
                    transitChar =infileString.charAt(71);
                    if (transitChar == 'y') {
                        transitType = "Lunar (sunlit)";
                        iconType = "2";
                    }
                    else if (transitChar == 'n') {
                        transitType = "Lunar";
                        iconType = "3";
                    }
                    else if (transitChar == '1') {
                        transitType = "Mercury";
                        iconType = "4";
                    }
                    else if (transitChar == '2') {
                        transitType = "Venus";
                        iconType = "5";
                    }
                    else if (transitChar == '4') {
                        transitType = "Mars";
                        iconType = "6";
                    }
                    else if (transitChar == '5') {
                        transitType = "Jupiter";
                        iconType = "7";
                    }
                    else if (transitChar == '6') {
                        transitType = "Saturn";
                        iconType = "8";
                    }
                } catch (StringIndexOutOfBoundsException ex) {
                    } catch (NumberFormatException ex) {
                }

                // Any line that parses opens a record, or continues the one already open.
                reportFlag = true;
                try {
                  // If columns 0 to 4 do not parse, closestDist keeps the previous line's value;
                  // within a record that value is never below myDist, and after a flush it is
                  // 1000, so such a line is never chosen as the closest.
                  closestDist = Double.valueOf(infileString.substring(0, 5));
                } catch (StringIndexOutOfBoundsException ex) {
                } catch (NumberFormatException ex) {
                }

                // The comparison is strict, so on a tie the earlier line wins. For example,
                // distances 3.2, 1.5 and 1.5 leave myDist at 1.5, taken from the second line
                // together with its position and details.
                if (closestDist < myDist) {
                   myDist = closestDist;
                   pathMiles = miles;

                   try {
                      myDir = infileString.substring(6, 8);
                   } catch (StringIndexOutOfBoundsException ex) {
                   } catch (NumberFormatException ex) {
                   }

                   centerPointlat = lat;
                   centerPointlon = lon;

                   // A blank validity column takes altitude, azimuth and a date built as columns 9
                   // to 17, a colon, columns 18 and 19, a colon, then columns 20 and 21; issMiles
                   // is updated only in this case.
                   if (valid == ' ') {
                      issMiles = range;
                      
                      try {
                        myAlt = infileString.substring(24, 28);
                        myAz = infileString.substring(29, 35);
                        date = infileString.substring(9, 18);
                        date = date.concat(":");
                        date = date.concat(infileString.substring(18, 20));
                        date = date.concat(":");
                        date = date.concat(infileString.substring(20, 22));
                      } catch (StringIndexOutOfBoundsException ex) {
                      } catch (NumberFormatException ex) {
                      }
                     
                   }
                   else if (valid == '.') {
                     // A '.' keeps the first 13 characters of the date already built (up to and
                     // including its second colon) and appends columns 20 to 24. If date is still
                     // "?", the substring call throws, the exception is caught and the date stays
                     // "?".
                     try {
                       date = date.substring(0, 13);
                       date = date.concat(infileString.substring(20, 25));
                     } catch (StringIndexOutOfBoundsException ex) {
                     } catch (NumberFormatException ex) {
                     }
                   }
                }

                // Converts to radians and negates the longitude so it is west-positive, matching
                // myLon and the sign used in the offset formulas.
                lat2 = Math.toRadians(lat);
                lon2 = Math.toRadians(lon);
                lon2 = - lon2;

                // The first point of each record only starts the centre line, so each limit line
                // has one point fewer than the centre line.
                if (lat1 != -1 && lon1 != -1) {
                  // Gives the bearing in degrees from the previous centre point to this one;
                  // subtracting 90 and then adding 180 gives the two directions at right angles to
                  // the path. For example, travel due north gives tc1 = -90 and tc2 = 90.
                  tc1 = Math.toDegrees((Math.atan2(Math.sin(lon1-lon2)*Math.cos(lat2),Math.cos(lat1)*Math.sin(lat2)-Math.sin(lat1)*Math.cos(lat2)*Math.cos(lon1-lon2))) % (2*pi));
                  tc1 = tc1 - 90;
                  tc2 = tc1 + 180;

                  // Example: an offset of 5 miles gives km = 8.0467 and d = 8.0467 / 6366.7 =
                  // about 0.00126 radians.
                  km = miles * 1.60934;
                  d = km / radius_km;

                  c1 = Math.toRadians(tc1);
                  c2 = Math.toRadians(tc2);

                  // Each limit point lies an angle d from the current centre point, along bearing
                  // c1 for one side and c2 for the other.
                  lat3 = (Math.asin(Math.sin(lat2)*Math.cos(d)+Math.cos(lat2)*Math.sin(d)*Math.cos(c1)));
                  lon3 = lon2 - Math.asin(Math.sin(c1)*Math.sin(d)/Math.cos(lat3)) + pi % (2*pi) -pi;

                  lat4 = Math.asin(Math.sin(lat2)*Math.cos(d)+Math.cos(lat2)*Math.sin(d)*Math.cos(c2));
                  lon4 = lon2 - Math.asin(Math.sin(c2)*Math.sin(d)/Math.cos(lat4)) + pi % (2*pi) -pi;

                  // Negating the longitude again restores the sign used by the record's own
                  // longitudes, so the limit lines and the centre line share one convention.
                  lat3 = Math.toDegrees(lat3);
                  lon3 = -Math.toDegrees(lon3);
                  lat4 = Math.toDegrees(lat4);
                  lon4 = -Math.toDegrees(lon4);

                  // KML coordinates are written as longitude, latitude, altitude, here with a
                  // fixed altitude of 10.
                  kmlP1String = kmlP1String.concat("      ");
                  kmlP1String = kmlP1String.concat(Double.toString(lon3));
                  kmlP1String = kmlP1String.concat(",");
                  kmlP1String = kmlP1String.concat(Double.toString(lat3));
                  kmlP1String = kmlP1String.concat(",10\n");

                  kmlP2String = kmlP2String.concat("      ");
                  kmlP2String = kmlP2String.concat(Double.toString(lon4));
                  kmlP2String = kmlP2String.concat(",");
                  kmlP2String = kmlP2String.concat(Double.toString(lat4));
                  kmlP2String = kmlP2String.concat(",10\n");

                  // A comma goes before every point except the first, so the array has no trailing
                  // comma.
                  if (gooP1FirstLine == false) gooP1String = gooP1String.concat(",\n");
                  else gooP1FirstLine = false;
                  gooP1String = gooP1String.concat("new GPoint(");
                  gooP1String = gooP1String.concat(Double.toString(lon3));
                  gooP1String = gooP1String.concat(", ");
                  gooP1String = gooP1String.concat(Double.toString(lat3));
                  gooP1String = gooP1String.concat(")");

                  if (gooP2FirstLine == false) gooP2String = gooP2String.concat(",\n");
                  else gooP2FirstLine = false;
                  gooP2String = gooP2String.concat("new GPoint(");
                  gooP2String = gooP2String.concat(Double.toString(lon4));
                  gooP2String = gooP2String.concat(", ");
                  gooP2String = gooP2String.concat(Double.toString(lat4));
                  gooP2String = gooP2String.concat(")");
                }

                // The current point becomes the previous one for the next line's bearing.
                lat1 = lat2;
                lon1 = lon2;

                // The centre line uses the record's degree values unchanged.
                kmlCpString = kmlCpString.concat("      ");
                kmlCpString = kmlCpString.concat(Double.toString(lon));
                kmlCpString = kmlCpString.concat(",");
                kmlCpString = kmlCpString.concat(Double.toString(lat));
                kmlCpString = kmlCpString.concat(",10\n");

                if (gooCpFirstLine == false) gooCpString = gooCpString.concat(",\n");
                else gooCpFirstLine = false;
                gooCpString = gooCpString.concat("new GPoint(");
                gooCpString = gooCpString.concat(Double.toString(lon));
                gooCpString = gooCpString.concat(", ");
                gooCpString = gooCpString.concat(Double.toString(lat));
                gooCpString = gooCpString.concat(")");

              } else {
                // A line that does not parse flushes the record only if one is open; otherwise it
                // is skipped, which lets headers and blank lines sit between records.
                if (reportFlag) {
                  reportCount = reportCount + 1;
                  reportFlag = false;

                  kmlCpString = kmlCpString.concat("    </coordinates>\n");
                  kmlCpString = kmlCpString.concat("  </LineString>\n");
                  kmlCpString = kmlCpString.concat("</Placemark>\n");

                  kmlP1String = kmlP1String.concat("    </coordinates>\n");
                  kmlP1String = kmlP1String.concat("  </LineString>\n");
                  kmlP1String = kmlP1String.concat("</Placemark>\n");

                  kmlP2String = kmlP2String.concat("    </coordinates>\n");
                  kmlP2String = kmlP2String.concat("  </LineString>\n");
                  kmlP2String = kmlP2String.concat("</Placemark>\n");

                  // Closes each point array, passes the colour and style arguments and adds the
                  // line to the map; the centre line gets a different colour string from the two
                  // limits.
                  gooCpString = gooCpString.concat("],\n\"#0000ff\", 2, 0.5);\nmap.addOverlay(polyline);\n");
                  gooP1String = gooP1String.concat("],\n\"#ff0000\", 2, 0.5);\nmap.addOverlay(polyline);\n");
                  gooP2String = gooP2String.concat("],\n\"#ff0000\", 2, 0.5);\nmap.addOverlay(polyline);\n");

                  // Each record becomes a folder holding a summary placemark at its closest point
                  // and a nested Lines folder with its three lines.
                  kmlOutfileString = kmlOutfileString.concat("<Folder> <name>");
                  kmlOutfileString = kmlOutfileString.concat(transitType);
                  kmlOutfileString = kmlOutfileString.concat(" ISS Transit</name>\n");

                  kmlOutfileString = kmlOutfileString.concat("<Placemark> <name>");
                  kmlOutfileString = kmlOutfileString.concat(transitType);
                  kmlOutfileString = kmlOutfileString.concat(", ");
                  kmlOutfileString = kmlOutfileString.concat(date);
                  kmlOutfileString = kmlOutfileString.concat("</name>\n");

                  // issMiles shows -1 until a closest line with a blank validity column has set
                  // it.
                  kmlOutfileString = kmlOutfileString.concat("  <description><p>ISS Range: ");
                  kmlOutfileString = kmlOutfileString.concat(Double.toString(issMiles));
                  kmlOutfileString = kmlOutfileString.concat(" miles</p>");
                  kmlOutfileString = kmlOutfileString.concat("<p>Path Width: ");
                  kmlOutfileString = kmlOutfileString.concat(Double.toString(pathMiles));
                  kmlOutfileString = kmlOutfileString.concat(" miles</p>");
                  kmlOutfileString = kmlOutfileString.concat("<p>Distance to Travel: ");
                  kmlOutfileString = kmlOutfileString.concat(Double.toString(myDist));
                  kmlOutfileString = kmlOutfileString.concat(" miles ");
                  kmlOutfileString = kmlOutfileString.concat(myDir);
                  kmlOutfileString = kmlOutfileString.concat("</p><p>Alt: ");
                  kmlOutfileString = kmlOutfileString.concat(myAlt);
                  kmlOutfileString = kmlOutfileString.concat("</p><p>Az: ");
                  kmlOutfileString = kmlOutfileString.concat(myAz);
                  kmlOutfileString = kmlOutfileString.concat("</p></description>\n");

                  kmlOutfileString = kmlOutfileString.concat("  <Point>\n");
                  kmlOutfileString = kmlOutfileString.concat("    <extrude>1</extrude>\n");
                  kmlOutfileString = kmlOutfileString.concat("    <altitudeMode>relativeToGround</altitudeMode>\n");
                  kmlOutfileString = kmlOutfileString.concat("    <coordinates>\n");
                  kmlOutfileString = kmlOutfileString.concat("    ");
                  kmlOutfileString = kmlOutfileString.concat(Double.toString(centerPointlon));
                  kmlOutfileString = kmlOutfileString.concat(", ");
                  kmlOutfileString = kmlOutfileString.concat(Double.toString(centerPointlat));
                  kmlOutfileString = kmlOutfileString.concat(",10\n");
                  kmlOutfileString = kmlOutfileString.concat("    </coordinates>\n");
                  kmlOutfileString = kmlOutfileString.concat("  </Point>\n");

                  // Sets the default view for the record: it looks at the closest point from a
                  // fixed range and tilt, with the heading computed below.
                  kmlOutfileString = kmlOutfileString.concat("  <LookAt>\n");
                  kmlOutfileString = kmlOutfileString.concat("    <longitude>");
                  kmlOutfileString = kmlOutfileString.concat(Double.toString(centerPointlon));
                  kmlOutfileString = kmlOutfileString.concat("</longitude>\n");
                  kmlOutfileString = kmlOutfileString.concat("    <latitude>");
                  kmlOutfileString = kmlOutfileString.concat(Double.toString(centerPointlat));
                  kmlOutfileString = kmlOutfileString.concat("</latitude>\n");
                  kmlOutfileString = kmlOutfileString.concat("    <range>10000</range>\n");
                  kmlOutfileString = kmlOutfileString.concat("    <tilt>45</tilt>\n");

                  // Converts the closest point in place to west-positive radians; the KML text
                  // above already used the degree values, and the map marker below converts them
                  // back.
                  centerPointlon = -Math.toRadians(centerPointlon);
                  centerPointlat = Math.toRadians(centerPointlat);

                  // Bearing in degrees from the observer's position to the closest point, used as
                  // the view heading.
                  myHeading = Math.toDegrees((Math.atan2(Math.sin(myLon-centerPointlon)*Math.cos(centerPointlat),Math.cos(myLat)*Math.sin(centerPointlat)-Math.sin(myLat)*Math.cos(centerPointlat)*Math.cos(myLon-centerPointlon))) % (2*pi));
                  kmlOutfileString = kmlOutfileString.concat("    <heading>");
                  kmlOutfileString = kmlOutfileString.concat(Double.toString(myHeading));
                  kmlOutfileString = kmlOutfileString.concat("</heading>\n");
                  kmlOutfileString = kmlOutfileString.concat("  </LookAt>\n");

                  kmlOutfileString = kmlOutfileString.concat("</Placemark>\n");
                  kmlOutfileString = kmlOutfileString.concat("<Folder> <name>Lines</name>\n");
                  kmlOutfileString = kmlOutfileString.concat(kmlCpString);
                  kmlOutfileString = kmlOutfileString.concat(kmlP1String);
                  kmlOutfileString = kmlOutfileString.concat(kmlP2String);
                  kmlOutfileString = kmlOutfileString.concat("</Folder>\n");
                  kmlOutfileString = kmlOutfileString.concat("</Folder>");

                  // The marker is placed at the closest point, with the record's icon and an HTML
                  // popup repeating the KML description.
                  gooOutfileString = gooOutfileString.concat("var point = new GLatLng(");
                  gooOutfileString = gooOutfileString.concat(Double.toString(Math.toDegrees(centerPointlat)));
                  gooOutfileString = gooOutfileString.concat(", ");
                  gooOutfileString = gooOutfileString.concat(Double.toString(Math.toDegrees(-centerPointlon)));
                  gooOutfileString = gooOutfileString.concat(");\n");
                  gooOutfileString = gooOutfileString.concat("map.addOverlay(createMarker(point, icon");
                  gooOutfileString = gooOutfileString.concat(iconType);
                  gooOutfileString = gooOutfileString.concat(", ");
                  gooOutfileString = gooOutfileString.concat("\"<b>");
                  gooOutfileString = gooOutfileString.concat(transitType);
                  gooOutfileString = gooOutfileString.concat(", ");
                  gooOutfileString = gooOutfileString.concat(date);
                  gooOutfileString = gooOutfileString.concat("</b><br>ISS Range: ");
                  gooOutfileString = gooOutfileString.concat(Double.toString(issMiles));
                  gooOutfileString = gooOutfileString.concat(" miles<br>");
                  gooOutfileString = gooOutfileString.concat("Path Width: ");
                  gooOutfileString = gooOutfileString.concat(Double.toString(pathMiles));
                  gooOutfileString = gooOutfileString.concat(" miles<br>");
                  gooOutfileString = gooOutfileString.concat("Distance to Travel: ");
                  gooOutfileString = gooOutfileString.concat(Double.toString(myDist));
                  gooOutfileString = gooOutfileString.concat(" miles ");
                  gooOutfileString = gooOutfileString.concat(myDir);
                  gooOutfileString = gooOutfileString.concat("<br>Alt: ");
                  gooOutfileString = gooOutfileString.concat(myAlt);
                  gooOutfileString = gooOutfileString.concat("<br>Az: ");
                  gooOutfileString = gooOutfileString.concat(myAz);
                  gooOutfileString = gooOutfileString.concat("<br>\"");
                  gooOutfileString = gooOutfileString.concat("));");

                  // The three polylines follow their record's marker in the map script.
                  gooOutfileString = gooOutfileString.concat(gooCpString);
                  gooOutfileString = gooOutfileString.concat(gooP1String);
                  gooOutfileString = gooOutfileString.concat(gooP2String);

                  // Resets the per-record state so the next record starts with no previous point
                  // and a fresh closest-distance search.
                  lat1 = -1;
                  lon1 = -1;
                  myDist = 1000.;
                  closestDist = 1000.;

                  // Fresh open placemarks and point arrays for the next record, identical to the
                  // ones built before the loop.
                  kmlCpString =
                  "<Placemark>\n" +
                  "  <name>Center Line</name>\n" +
                  "  <styleUrl>#cp</styleUrl>\n" +
                  "  <LineString>\n" +
                  "    <extrude>1</extrude>\n" +
                  "    <tessellate>1</tessellate>\n" +
                  "    <altitudeMode>clampedToGround</altitudeMode>\n" +
                  "    <coordinates>\n";

                  kmlP1String =
                  "<Placemark>\n" +
                  "  <name>Limit 1</name>\n" +
                  "  <styleUrl>#path</styleUrl>\n" +
                  "  <LineString>\n" +
                  "    <extrude>1</extrude>\n" +
                  "    <tessellate>1</tessellate>\n" +
                  "    <altitudeMode>clampedToGround</altitudeMode>\n" +
                  "    <coordinates>\n";

                  kmlP2String =
                  "<Placemark>\n" +
                  "  <name>Limit 2</name>\n" +
                  "  <styleUrl>#path</styleUrl>\n" +
                  "  <LineString>\n" +
                  "    <extrude>1</extrude>\n" +
                  "    <tessellate>1</tessellate>\n" +
                  "    <altitudeMode>clampedToGround</altitudeMode>\n" +
                  "    <coordinates>\n";

                  gooCpString =
                  "\nvar polyline = new GPolyline([\n";

                  gooP1String =
                  "\nvar polyline = new GPolyline([\n";

                  gooP2String =
                  "\nvar polyline = new GPolyline([\n";

                  gooCpFirstLine = true;
                  gooP1FirstLine = true;
                  gooP2FirstLine = true;
                }
              }
            }
            // Reached only when the loop ends without an exception.
            abort = false;
        } 
        catch (Exception ex) {
            // Any exception in the loop, including a failed read or an unguarded header number,
            // lands here; abort stays true, so nothing is written.
            log.append("Incorrect File Format: " + infileName + "\n");
            log.setCaretPosition(log.getDocument().getLength());
            kmlOutputStream.close();
            gooOutputStream.close();
        } 
        finally {
            // The input reader is closed on every path, and an error while closing is ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                }
            }
        }

        // When the files could not be opened the loop is skipped and the line above sets abort
        // false, so this resets it to report a failure.
        if (!fileOk) abort = true;

        if (abort) {
            log.append("Operation Aborted\n");
            log.setCaretPosition(log.getDocument().getLength());
        } 
        else {
            log.append("Records Found: " + reportCount + "\n");
            log.append("Writing: " + kmlOutfileName + "\n");
            log.setCaretPosition(log.getDocument().getLength());
            // Header, all record folders and trailer are written in that order, each with println.
            kmlOutputStream.println(kmlHeaderString);
            kmlOutputStream.println(kmlOutfileString);
            kmlOutputStream.println(kmlTrailerString);
            if (kmlOutputStream != null) kmlOutputStream.close();
            log.append("Writing: " + gooOutfileName + "\n");
            log.setCaretPosition(log.getDocument().getLength());
            gooOutputStream.println(gooOutfileString);
            if (gooOutputStream != null) gooOutputStream.close();
            log.append("Finished.\n");
            log.setCaretPosition(log.getDocument().getLength());
        }

        if (abort) {
            log.append("\nStatus: Failed\n\n");
            log.setCaretPosition(log.getDocument().getLength());
        }
        else {
            log.append("\nStatus: Success\n\n");
            log.setCaretPosition(log.getDocument().getLength());
        }

        // All three are enabled again, so a new run can reuse the same selections; each run
        // rebuilds both outputs from scratch.
        openButton.setEnabled(true);
        optionsButton.setEnabled(true);
        saveButton.setEnabled(true);

      }

      else if (e.getSource() == quitButton) {
        log.append("Exiting ...\n");
        log.setCaretPosition(log.getDocument().getLength());
	// Ends the JVM at once, without closing the window first.
	System.exit(0);
      }

      else if (e.getSource() == helpButton) {
        // Only appends usage text to the log; no state changes.
        log.append("\nThis program creates Google Earth and Google Maps plot files from\n");
        log.append("the text of Alex Weller's ISS Transit Predictions Alert e-mail messages.\n");
        log.append("For details about Alex Weller's ISS Transit Alert service, see\n");
        log.append("http://iss-transit.sourceforge.net/.\n\n");
        log.append("Instructions:\n");
        log.append("  Save the ISS Transit Alert e-mail message as an ASCII text file,\n");
        log.append("  Open the text file within this program,\n");
        log.append("  Select the directory where the program is to write the plot files,\n");
        log.append("  Save the plot files.\n\n");
        log.append("The program creates two files:\n");
        log.append("  path.kml: A Google Earth plot file -- This file can be opened directly\n");
        log.append("            from the Google Earth Mapping Software.  To get Google Earth,\n");
        log.append("            see http://earth.google.com/,\n");
        log.append("  path.goo: A Google Maps plot file -- This file is referenced by the Google\n");
        log.append("            Maps API.  It can be displayed at http://pictures.plotter-site.example/ISSTransits/predictions/maps/.\n");
        log.append("            This file can also be displayed on your own webpage that uses the Google Maps API\n");
        log.append("            For more information see http://www.google.com/apis/maps/.\n\n");
        log.setCaretPosition(log.getDocument().getLength());
        log.append("Program status and errors are logged to this informational text display.\n\n");
      }

      else if (e.getSource() == aboutButton) {
        // Only appends program information to the log.
        log.append("\n\nJava Based ISS Transit Prediction Path Plotter, Version 2.1\n");
        log.append("Author: Pat Sample\n");
        log.append("http://pictures.plotter-site.example/ISSTransits/" + "\n");
        log.append("Send comments and bug reports to: author@mail.example\n\n\n");
        log.setCaretPosition(log.getDocument().getLength());
      }

}

/** Returns an ImageIcon, or null if the path was invalid. */
    protected static ImageIcon createImageIcon(String path) {
        // Class.getResource resolves a relative path against this class's package and returns null
        // when nothing is found.
        URL imgURL = ISSTransitPlotter.class.getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } 
	else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
}

    /**
     * Create the GUI and show it.  For thread safety,
     * this method should be invoked from the
     * event dispatch thread.
     */
    private static void createAndShowGUI() {
        //Create and set up the window.
        JFrame frame = new JFrame("ISS Transit Prediction Path Plotter");
        // Closing the window ends the program, just as the Quit button does.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        //Create and set up the content pane.
        JComponent newContentPane = new ISSTransitPlotter();
        newContentPane.setOpaque(true); //content panes must be opaque
        frame.setContentPane(newContentPane);
        //Display the window.
        frame.pack();
        // Shown after pack, so the window opens at the preferred size of the buttons and the 25 by
        // 40 log.
        frame.setVisible(true);
    }

    public static void main(String[] args) {
        //Schedule a job for the event dispatch thread:
        //creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Builds the whole user interface on the event dispatch thread.
                createAndShowGUI();
            }
        });
    }
}
