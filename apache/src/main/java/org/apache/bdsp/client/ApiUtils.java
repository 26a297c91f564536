/*
 * Static helpers for string arrays, URL paths, reading a whole file or URL into a String, and
 * random names. The read methods differ only in the library they use. The line-based ones join
 * lines with the platform separator, so line endings change to that separator and a final newline
 * is lost. The readAllBytes, Scanner, Guava and Commons variants return the content unchanged.
 */
package org.apache.bdsp.client;

import com.google.common.io.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ApiUtils {

    /** 
     * Check if the given array contains the given value (with case-insensitive comparison).
     *
     * @param array The array
     * @param value The value to search
     * @return true if the array contains the value
     */
    public static boolean containsIgnoreCase(String[] array, String value) {
      // A null value matches only a null element. A non-null value matches case-insensitively, and
      // equalsIgnoreCase returns false for a null element.
      for (String str : array) {
        if (value == null && str == null) {
          return true;
        }
        if (value != null && value.equalsIgnoreCase(str)) {
          return true;
        }
      }
      return false;
    }

  
    public static String join(String[] array, String separator) {
        int len = array.length;
        // An empty array gives "", and the first element is written without a leading separator,
        // so {"a","b"} joined with "," gives "a,b".
        if (len == 0) {
            return "";
        }

        StringBuilder out = new StringBuilder();
        out.append(array[0]);
        for (int i = 1; i < len; i++) {
            out.append(separator).append(array[i]);
        }
        return out.toString();
    }

    public static String joinUrlPath(String base, String component) {
        // Adds a slash only when base lacks one, so "a/b" with "c" and "a/b/" with "c" both give
        // "a/b/c"; a leading slash on component is kept.
        return base + (base.endsWith("/") ? "" : "/") + component;
    }

  
  public static String readFile_readAllBytes(File file, Charset charset) throws IOException {
    byte[] bytes = Files.readAllBytes(Paths.get(file.getAbsolutePath()));
    return new String(bytes, charset);
  }
  
  public static String readFile_readAllLines(File file, Charset charset) throws IOException {
    List<String> lines = Files.readAllLines(Paths.get(file.getAbsolutePath()), charset);
    return String.join(System.lineSeparator(), lines);
  }
  
  public static String readFile_lines(File file, Charset charset) throws IOException {
    try (Stream<String> stream = Files.lines(Paths.get(file.getAbsolutePath()), charset)) {
      return stream.collect(Collectors.joining(System.lineSeparator()));
    }
  }
  
  public static String readFile_BufferReader(File file) throws IOException {
    // FileReader decodes with the platform default charset, unlike the methods that take a
    // Charset.
    try (BufferedReader reader = new BufferedReader(new FileReader(file))){
      return reader.lines().collect(Collectors.joining(System.lineSeparator()));
    }
  }  
  
  public static String readURL_BufferReader(URL url) throws IOException {
    try (InputStream source = url.openStream()){
      // No charset is passed, so InputStreamReader decodes the stream with the platform default
      // charset.
      BufferedReader reader = new BufferedReader(new InputStreamReader(source));
      return reader.lines().collect(Collectors.joining(System.lineSeparator()));
    }
  }  
  
  public static String readFile_Scanner(File file, Charset charset) throws IOException {
    try (Scanner scanner = new Scanner(file, charset.name())) {
      // The \A delimiter matches only at the start of input, so next() returns the whole content;
      // an empty file has no token, hence "".
      scanner.useDelimiter("\\A");
      return scanner.hasNext() ? scanner.next() : "";
    }
  }
  
  public static String readURL_Scanner(URL url, Charset charset) throws IOException {
    try (InputStream source = url.openStream()){
      try (Scanner scanner = new Scanner(source, charset.name())) {
        scanner.useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
      }  
    }
  }
  
  public static String readFile_guava(File file, Charset charset) throws IOException {
    return com.google.common.io.Files.asCharSource(file, charset).read();
  }
  
  public static String readURL_guava(URL url, Charset charset) throws IOException {    
    return Resources.toString(url, charset);
  }
  
  public static String readFile_commons(File file, Charset charset) throws IOException {
    return FileUtils.readFileToString(file, charset);
  }
  
  public static String readURL_commons(URL url, Charset charset) throws IOException {
    try (InputStream source = url.openStream()){
      return IOUtils.toString(source, charset);
    }
  }


  public static String generateRandomName(final String prefix, final String suffix ){
    if( prefix == null || prefix.isEmpty() ) {
      throw new IllegalArgumentException("Prefix string cannot be empty");
    }
    if( prefix.length() < 3 ){
      throw new IllegalArgumentException("Prefix string too short");
    }
    // A new SecureRandom is created on every call, and only the prefix length is validated.
    SecureRandom random = new SecureRandom();
    long n = random.nextLong();
    // Math.abs(Long.MIN_VALUE) stays negative, so that value maps to 0 to keep the number
    // non-negative. For example, prefix "tmp" and n 42 give "tmp42", followed by the suffix when
    // it is non-empty.
    if( n == Long.MIN_VALUE) {
      n = 0;      // corner case
    }else{
      n = Math.abs(n);
    }
    StringBuilder name = new StringBuilder(prefix).append(n);
    if( suffix != null && suffix.isEmpty() == false ) {
      name.append(suffix);
    }
    return name.toString();
  }

}
