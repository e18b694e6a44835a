package tsi.rs;

class RsNormalCatState extends RsKeywordState {
  public RsNormalCatState() {}
  @Override
  public int process(RsLookup lookup, int tokenNum) {
    // type=cat is only added for addcat or remcat calls that already carry a category.
    if( lookup.url.getCat() != null &&
        ( "addcat".equals( lookup.url.getType() ) ||
          "remcat".equals( lookup.url.getType() ) ) ) {
      lookup.mods.setParam("type", RsProcessor.AXIS_CATEGORY);  // add the parameter type=cat to the addcat or remcat call
    }
    return 1;   // consumes token
  }
}
