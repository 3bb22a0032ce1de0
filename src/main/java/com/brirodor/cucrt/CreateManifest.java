/*
 * Generates a jar manifest in the working directory that carries forward an incremented build
 * number. It reads the Implementation-Version of the package it runs from, keeps the integer
 * before the first comma, adds one, and writes it back followed by the build time. The count only
 * advances when the program runs from a jar built with the previous manifest.
 */
package com.brirodor.cucrt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

// this program writes the file "./META-INF/MANIFEST.MF", incrementing the
// current implementation version and stamping it with the build time

public final class CreateManifest {
    private CreateManifest() { }

    public static void main(String[] args) {
        PrintStream out = null;
        try {
            File manifestFile = new File("META-INF/MANIFEST.MF");
            // Opening the stream truncates any existing file at this path, which is resolved
            // relative to the working directory.
            out = new PrintStream(new FileOutputStream(manifestFile));

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String curVer = CreateManifest.class
                    .getPackage().getImplementationVersion();
            if (curVer != null) {
              try {
                // For example, "41, <timestamp>" splits to "41", which gives "42".
                int tmp = Integer.parseInt(curVer.split(",")[0].trim());
                curVer = Integer.toString(tmp + 1);
              } catch(NumberFormatException nfe) {
                System.out.println("NumberFormatException: "
                    + nfe.getMessage());
                curVer = "0";
              }
            } else {
              System.out.println("Error: Implementation-Version is not available.");
              // Without a manifest version, numbering restarts at zero.
              curVer = "0";
            }

            out.println("Manifest-Version: 1.0");
            out.println("Created-By: Example Vendor Ltd - cucrtj - build timestamp: "
                + sdf.format(new Date()));
            out.println("Implementation-Version: " + curVer + ", "
                + sdf.format(new Date()));
            out.println("Implementation-Vendor: Example Vendor Ltd");
            out.println("Name: com/brirodor/cucrt/");
            out.println("Main-Class: com/brirodor/cucrt/test/Main");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
