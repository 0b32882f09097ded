/*
 * Checks IOUtils.readFully on a 3000-byte stream and on a stream that throws. Also checks that
 * IOUtils.skip splits a skip into calls no larger than the given step and stops at the end of the
 * stream.
 */
package com.renvinor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IOUtilsTest {

  @Test
  public void readFullyReadsPastTheBufferAndGivesAnEmptyArrayOnFailure() {
    byte[] data = new byte[3000];
    // Each byte holds its index truncated to a byte, so a shifted or repeated chunk would change
    // the content and fail the compare.
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) i;
    }
    assertArrayEquals(data, IOUtils.readFully(new ByteArrayInputStream(data)));

    InputStream failing = new InputStream() {
      @Override
      public int read() throws IOException {
        throw new IOException("broken");
      }
    };
    // The read failure is not thrown to the caller; the result is an empty array.
    assertEquals(0, IOUtils.readFully(failing).length);
  }

  @Test
  public void skipGoesInStepsOfTheBufferSize() throws IOException {
    final List<Long> steps = new ArrayList<Long>();
    // Records each n passed to skip, showing how IOUtils splits the request.
    InputStream in = new ByteArrayInputStream(new byte[4000]) {
      @Override
      public synchronized long skip(long n) {
        steps.add(n);
        return super.skip(n);
      }
    };
    // 2500 in steps of 1024: 1024 + 1024 + 452, and all 2500 bytes are skipped.
    assertEquals(2500, IOUtils.skip(in, 2500, 1024));
    assertEquals(Arrays.asList(1024L, 1024L, 452L), steps);
    assertEquals(1500, in.available());
    // Only 1500 of the 4000 bytes are left, so asking for 2000 skips and returns 1500.
    assertEquals(1500, IOUtils.skip(in, 2000, 1024)); // stops at the end of the stream
  }
}
