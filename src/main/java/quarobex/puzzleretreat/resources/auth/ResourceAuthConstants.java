/*
 * Keeps forty-seven public static String fields as shared slots with no initializers and no
 * methods, so each starts as null and carries only what other code stores in it. Reads and writes
 * go straight to the fields. Because the fields are neither final nor volatile, one thread's write
 * may not be seen by another without outside synchronization.
 */
package quarobex.puzzleretreat.resources.auth;

/**
 * This class shares no fields with AuthConstants, so a value set in one is not visible through the
 * other.
 */
public class ResourceAuthConstants {
    /**
     * Until a value is stored, reading this or any sibling field yields null, so calling a method
     * on it, such as length(), throws NullPointerException.
     */
    public static String resourceAuthValue01;
    public static String resourceAuthValue02;
    public static String resourceAuthValue03;
    public static String resourceAuthValue04;
    public static String resourceAuthValue05;
    public static String resourceAuthValue06;
    public static String resourceAuthValue07;
    public static String resourceAuthValue08;
    public static String resourceAuthValue09;
    public static String resourceAuthValue10;
    public static String resourceAuthValue11;
    public static String resourceAuthValue12;
    public static String resourceAuthValue13;
    public static String resourceAuthValue14;
    public static String resourceAuthValue15;
    public static String resourceAuthValue16;
    public static String resourceAuthValue17;
    public static String resourceAuthValue18;
    public static String resourceAuthValue19;
    public static String resourceAuthValue20;
    public static String resourceAuthValue21;
    public static String resourceAuthValue22;
    public static String resourceAuthValue23;
    public static String resourceAuthValue24;
    public static String resourceAuthValue25;
    public static String resourceAuthValue26;
    public static String resourceAuthValue27;
    public static String resourceAuthValue28;
    public static String resourceAuthValue29;
    public static String resourceAuthValue30;
    public static String resourceAuthValue31;
    public static String resourceAuthValue32;
    public static String resourceAuthValue33;
    public static String resourceAuthValue34;
    public static String resourceAuthValue35;
    public static String resourceAuthValue36;
    public static String resourceAuthValue37;
    public static String resourceAuthValue38;
    public static String resourceAuthValue39;
    public static String resourceAuthValue40;
    public static String resourceAuthValue41;
    public static String resourceAuthValue42;
    public static String resourceAuthValue43;
    public static String resourceAuthValue44;
    public static String resourceAuthValue45;
    public static String resourceAuthValue46;
    /**
     * This is the last of the numbered run. Nothing in this class walks the fields by index, so
     * adding a slot after it needs no other change here.
     */
    public static String resourceAuthValue47;
    }
