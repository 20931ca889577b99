/*
 * Empty class with no fields or methods, so it carries no data.
 */
package com.ixdadex.busapp.rest.models;

public class Hello {
}
