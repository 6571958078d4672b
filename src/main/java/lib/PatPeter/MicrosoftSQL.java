/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package lib.PatPeter;

public class MicrosoftSQL {}
