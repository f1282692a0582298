// Stand-in for the MIB agent's SDK: an invalid argument (declared by some calls; the stand-in never throws it).
package ru.bralatec.mibsdk;

public class InvalidArgException extends Exception {

    private static final long serialVersionUID = 1L;
}
