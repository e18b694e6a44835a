/*
 * Skin factory rooted at the skins directory that puts itself into each chained bootstrap
 * configuration it builds.
 */
package tsi.config;

public class SkinFactory extends AbstractSkinFactory
{
  public static final String SKINS_DIR = "skins";
  
  public SkinFactory()
  {
    super(SKINS_DIR);
  }


  @Override
  protected BootstrapConfiguration_ getChainedBootstrapConfiguration(BootstrapConfiguration_ current)
  {
    // The anonymous subclass wraps current and overrides getSkinFactory to return this enclosing
    // factory.
    return new StaticForwardingBootstrapConfiguration(current){
      @Override
      public final SkinFactory getSkinFactory(){ return SkinFactory.this; } 
    };
  }
  
}
