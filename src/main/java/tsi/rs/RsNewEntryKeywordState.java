package tsi.rs;

class RsNewEntryKeywordState extends RsKeywordState {
  public RsNewEntryKeywordState() {
  }
  @Override
  public int parse(RsLookup lookup, int tokenNum) {
    // Returns 2 when a plain-text modifier follows, so the caller skips it too.
    int ret = 1; // consumes token "newentry"

    lookup.entry.type = 4; // new entry style
    lookup.url.setType("newentry");

    // an optional following plaintext modifier forces plain text
    if (tokenNum + 1 < lookup.numTokens) {
      final String next = lookup.tokens[tokenNum + 1];
      // All three spellings set the same forceplaintext flag.
      if ("plain".equals(next) || "plaintext".equals(next) || "forceplaintext".equals(next)) { // support plain and plaintext
        lookup.url.setParam("forceplaintext", "true");
        ++tokenNum;
        ++ret;
      }
    }
    return ret;
  }
  @Override
  public int process(RsLookup lookup, int tokenNum) {
    return 1; // consumes token "newentry"
  }
}
