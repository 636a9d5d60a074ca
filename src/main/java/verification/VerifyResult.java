/*
 * Immutable and filled once in the constructor. Success results carry the proof and anchoring
 * fields; error builds a result in which only errorMessage is set.
 */
package verification;

/**
 * Answer of the proof service for one tag: whether its Merkle proof holds, whether the root is
 * anchored, and the anchoring details; or an error message and nothing else.
 */
public final class VerifyResult {
    public final boolean proofValid;
    public final boolean anchored;
    public final String merkleRoot;
    public final String leafHash;
    /** JSON array of {position, hash} steps. */
    public final String merkleProof;
    /** Seconds since the epoch; 0 when unknown. */
    public final long anchorTimestamp;
    public final String txHash;
    public final String polygonUrl;
    public final String contractAddress;
    public final String chainName;
    public final int chainId;
    public final String errorMessage;

    /**
     * No field is checked here, so the rule that an error result has everything else empty holds
     * only for results built through error.
     */
    public VerifyResult(boolean proofValid, boolean anchored, String merkleRoot, String leafHash,
                        String merkleProof, long anchorTimestamp, String txHash, String polygonUrl,
                        String contractAddress, String chainName, int chainId, String errorMessage) {
        this.proofValid = proofValid;
        this.anchored = anchored;
        this.merkleRoot = merkleRoot;
        this.leafHash = leafHash;
        this.merkleProof = merkleProof;
        this.anchorTimestamp = anchorTimestamp;
        this.txHash = txHash;
        this.polygonUrl = polygonUrl;
        this.contractAddress = contractAddress;
        this.chainName = chainName;
        this.chainId = chainId;
        this.errorMessage = errorMessage;
    }

    public static VerifyResult error(String message) {
        // Both flags are false, the strings null and the numbers 0, so a caller that ignores
        // errorMessage sees an invalid, unanchored proof.
        return new VerifyResult(false, false, null, null, null, 0, null, null, null, null, 0, message);
    }
}
