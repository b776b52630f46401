/*
 * Declares a class with no fields or methods.
 */
package com.minelix.authservice.models;

public class SortingType {

}
