// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves: request
// priority. The stand-in runs every request the same way.
package com.androidnetworking.common;

public enum Priority {
    HIGH
}
