/*
 * Stand-in for android.test.AndroidTestCase of Android's instrumentation test library (not on the
 * host's class path): a plain JUnit 3 TestCase.
 */
package android.test;

import junit.framework.TestCase;

public abstract class AndroidTestCase extends TestCase {
}
