/*
 * Empty public class with no fields, methods or behaviour.
 */
package com.melvenex.thecopyme.service;

public class LicenceValidator {
}
