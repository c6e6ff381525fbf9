// Stand-in for the OpenTok SDK's Stream (see Session): one published stream in the relay.
package com.opentok.android;

public class Stream {

    private final String name;
    final PublisherKit publisher;

    Stream(String name, PublisherKit publisher) {
        this.name = name;
        this.publisher = publisher;
    }

    public String getName() {
        return name;
    }
}
