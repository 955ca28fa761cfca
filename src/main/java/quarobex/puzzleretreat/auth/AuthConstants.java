/*
 * Holds forty-two public static String fields as process-wide slots. The class gives none of them
 * a value, so each reads as null until some code assigns it. Any assignment is then seen by every
 * reader in the same class loader.
 */
package quarobex.puzzleretreat.auth;

/**
 * Every member is static, so no instance is needed to reach the fields. The class has no methods,
 * so it does no checking or loading of its own.
 */
public class AuthConstants {
    /**
     * The field is not final, so a later write replaces the value for all readers. With no
     * volatile or locking, the order between threads is not guaranteed.
     */
    public static String authValue01;
    public static String authValue02;
    public static String authValue03;
    public static String authValue04;
    public static String authValue05;
    public static String authValue06;
    public static String authValue07;
    public static String authValue08;
    public static String authValue09;
    public static String authValue10;
    public static String authValue11;
    public static String authValue12;
    public static String authValue13;
    public static String authValue14;
    public static String authValue15;
    public static String authValue16;
    public static String authValue17;
    public static String authValue18;
    public static String authValue19;
    public static String authValue20;
    public static String authValue21;
    public static String authValue22;
    public static String authValue23;
    public static String authValue24;
    public static String authValue25;
    public static String authValue26;
    public static String authValue27;
    public static String authValue28;
    public static String authValue29;
    public static String authValue30;
    public static String authValue31;
    public static String authValue32;
    public static String authValue33;
    public static String authValue34;
    public static String authValue35;
    public static String authValue36;
    public static String authValue37;
    public static String authValue38;
    public static String authValue39;
    public static String authValue40;
    public static String authValue41;
    public static String authValue42;
    }
