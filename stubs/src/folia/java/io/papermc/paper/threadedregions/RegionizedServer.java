// Stand-in of Folia (io.papermc.paper.threadedregions.RegionizedServer): only its presence matters, since plugins look
// it up to tell Folia from Paper. Built under folia/ in the server jar, where plugins find it only on a server started
// with --folia.
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
    private RegionizedServer() {}
}
