// Stand-in for Picasso's MemoryPolicy in this project. This stand-in keeps no memory
// cache, so every load downloads and the policy has no further effect.
package com.squareup.picasso;

public enum MemoryPolicy {
    NO_CACHE,
    NO_STORE
}
