// Stand-in for sun.io.MalformedInputException, a class of old JDKs that no registry serves.
// The installer only catches it; it is thrown nowhere here.
package sun.io;

public class MalformedInputException extends java.io.CharConversionException {
}
