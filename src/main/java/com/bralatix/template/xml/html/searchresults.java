package com.bralatix.template.xml.html;

public class searchresults
{
    public void display(java.io.PrintWriter out)
    {
        this.writeBeginSearchResults(out ) ;
	this.writeProjectActivity(out , "#$project$","#$numentries$","#$expandurl$","#$viewurl$") ;
	this.writeLabelActivity(out , "#$expandurl$","#$numentries$","#$project$","#$label$","#$viewurl$") ;
	this.writeBeginEntry(out , "#$viewurl$","#$hasUpdates$","#$hasReferences$","#$project$","#$id$") ;
	this.writeSubmitDate(out , "#$submitdate$") ;
	this.writeUpdateDate(out , "#$updatedate$") ;
	this.writeBeginEffectivities(out ) ;
	this.writeEffectivity(out , "#$project$","#$startdate$","#$enddate$") ;
	this.writeEndEffectivities(out ) ;
	this.writeAuthor(out                           ,
	"#$viewurl$",
	"#$login$"
	) ;
	this.writeUpdater(out                          ,
	"#$viewurl$",
	"#$login$"
	) ;
	this.writeBeginLabels(out ) ;
	this.writeLabel(out , "#$project$","#$labelname$","#$viewurl$") ;
        out.println("");
   out.print( "            <label project=\"Woohoo\" name=\"news\" viewurl=\"\"/>" ) ;
	this.writeEndLabels(out ) ;
	this.writeBeginTitle(out ) ;
	this.writeBeginItem(out , "#$itemid$",
	"#$itemnum$",
	"#$content$"
	) ;
        out.println("");
        out.println( "               <labels>"                                       )  ;
        out.println( "                  <label project=\"Woohoo\" name=\"news\" viewurl=\"\"/>" ) ;
        out.println( "                  <label project=\"Woohoo\" name=\"news\" viewurl=\"\"/>" ) ;
        out.print(   "               </labels>"                                        ) ;

	this.writeEndItem(out ) ;
	this.writeEndTitle(out ) ;
	this.writeBeginSnippet(out ) ;
	this.writeSnippetContent(out , "#$type$","#$snippet$") ;
	this.writeEndSnippet(out ) ;
	this.writeBeginBody(out ) ;
        out.println("");
        out.println( "            <item id=\"01\" number=\"1\">"                  ) ;
        out.println( "               <content>ALBUQUERQUE, NM--According to"     ) ;
        out.println( "	  area resident Howard Braddock, 44,"         ) ;
        out.println( "	  the goddamn ficus plant in the sun"         ) ;
        out.println( "	  room ought to come with some basic"         ) ;
        out.println( "	  fucking instructions as to what to give"    ) ;
        out.println( "	  it and when. \"I'm either overwatering it"  ) ;
        out.println( "	  or underwatering it,\" said Braddock of"    ) ;
        out.println( "	  the dying plant. \"But unless I get"        ) ;
        out.println( "	  myself either an owner's manual or a"       ) ;
        out.println( "	  Ph.D in botany, I may as well just flip a"  ) ;
        out.println( "	  friggin' coin.\" Braddock further noted"     ) ;
        out.println( "	  that whatever the hell's wrong, three"      ) ;
        out.println( "	  leaves fall off every time he even so"      ) ;
        out.println( "	  much as breathes on the damn thing."        ) ;
        out.println( "	</content>"                                   ) ;

        out.println( "               <labels>"                                       )  ;
        out.println( "                  <label project=\"Woohoo\" name=\"news\" viewurl=\"\"/>" ) ;
        out.println( "                  <label project=\"Woohoo\" name=\"news\" viewurl=\"\"/>" ) ;
        out.println( "               </labels>"                                        ) ;

        out.println( "            </item>"                                        ) ;

        out.println( "            <item id=\"01\" number=\"1\">"                  ) ;
        out.println( "               <content>ALBUQUERQUE, NM--According to"     ) ;
        out.println( "	  area resident Howard Braddock, 44,"         ) ;
        out.println( "	  the goddamn ficus plant in the sun"         ) ;
        out.println( "	  room ought to come with some basic"         ) ;
        out.println( "	  fucking instructions as to what to give"    ) ;
        out.println( "	  it and when. \"I'm either overwatering it"  ) ;
        out.println( "	  or underwatering it,\" said Braddock of"    ) ;
        out.println( "	  the dying plant. \"But unless I get"        ) ;
        out.println( "	  myself either an owner's manual or a"       ) ;
        out.println( "	  Ph.D in botany, I may as well just flip a"  ) ;
        out.println( "	  friggin' coin.\" Braddock further noted"     ) ;
        out.println( "	  that whatever the hell's wrong, three"      ) ;
        out.println( "	  leaves fall off every time he even so"      ) ;
        out.println( "	  much as breathes on the damn thing."        ) ;
        out.println( "	</content>"                                   ) ;

        out.println( "               <labels>"                                       )  ;
        out.println( "                  <label project=\"Woohoo\" name=\"news\" viewurl=\"\"/>" ) ;
        out.println( "                  <label project=\"Woohoo\" name=\"news\" viewurl=\"\"/>" ) ;
        out.println( "               </labels>"                                        ) ;

        out.print(   "            </item>"                                        ) ;

	this.writeEndBody(out ) ;
	this.writeReferences(out , "#$numreferences$"
	) ;
	this.writeEndEntry(out ) ;
	this.writeEndSearchResults(out ) ;
        out.println("");

    }


    public void writeBeginSearchResults(java.io.PrintWriter out)
    {
out.println();out.print( "   <searchresults>");
      }

    public void writeProjectActivity(java.io.PrintWriter out,String project,
	String numentries,
	String expandurl,
	String viewurl)
    {
out.println();out.print( "      <projectactivity project=\"") ;
	out.print(project);out.print("\" numentries=\"") ;
	out.print(numentries);out.print("\" expandurl=\"") ;
	out.print(expandurl);out.print("\" viewurl=\"") ;
	out.print(viewurl);out.print("\"/>");
      }

    public void writeLabelActivity(java.io.PrintWriter out,String expandurl,
	String numentries,
	String project,
	String label,
	String viewurl)
    {
out.println();out.print( "      <labelactivity expandurl=\"") ;
	out.print(expandurl);out.print("\" numentries=\"") ;
	out.print(numentries);out.println("\">") ;
        out.print(  "         <label project=\"") ;
	out.print(project);out.print("\" name=\"") ;
	out.print(label);out.print("\" viewurl=\"") ;
	out.print(viewurl);out.println("\"/>") ;
        out.print(  "      </labelactivity>");
      }

    public void writeBeginEntry(java.io.PrintWriter out,String viewurl,
	String hasUpdates,
	String hasReferences,
	String project,
	String id)
    {
out.println();out.print( "      <entry viewurl=\"") ;
	out.print(viewurl);out.print("\" hasupdates=\"") ;
	out.print(hasUpdates);out.print("\" hasreferences=\"") ;
	out.print(hasReferences);out.println("\">") ;
        out.print(  "         <tractionid project=\"") ;
	out.print(project);out.print("\" entry=\"") ;
	out.print(id);out.print("\"/>");
      }

    public void writeSubmitDate(java.io.PrintWriter out,String submitdate)
    {
out.println();
       out.println("         <submittime>") ;
        out.print(  "            <date httpformat=\"") ;
	out.print(submitdate);out.println("\"/>") ;
        out.print(  "         </submittime>");
      }

    public void writeUpdateDate(java.io.PrintWriter out,String updatedate)
    {
out.println();
       out.println("         <lastupdatetime>") ;
        out.print(  "            <date httpformat=\"") ;
	out.print(updatedate);out.println("\"/>") ;
        out.print(  "         </lastupdatetime>");
      }

    public void writeBeginEffectivities(java.io.PrintWriter out)
    {
out.println();out.print( "         <effectivities>");
      }

    public void writeEffectivity(java.io.PrintWriter out,String project,
	String startdate,
	String enddate)
    {
out.println();out.print( "            <effectivity project=\"") ;
	out.print(project);out.println("\">") ;
       out.println("               <start>") ;
        out.print(  "                  <date httpformat=\"") ;
	out.print(startdate);out.println("\"/>") ;
       out.println("               </start>") ;
       out.println("               <end>") ;
        out.print(  "                  <date httpformat=\"") ;
	out.print(enddate);out.println("\"/>") ;
       out.println("               </end>") ;
        out.print(  "            </effectivity>");
      }

    public void writeEndEffectivities(java.io.PrintWriter out)
    {
out.println();out.print( "         </effectivities>");
      }

    public void writeAuthor(java.io.PrintWriter out,String viewurl,
	String login)
    {
out.println();
       out.println("         <author>") ;
        out.print(  "            <user viewurl=\"") ;
	out.print(viewurl);out.println("\">") ;
        out.print(  "               <name login=\"") ;
	out.print(login);out.println("\"/>") ;
       out.println("            </user>") ;
        out.print(  "         </author>");
      }


    public void writeUpdater(java.io.PrintWriter out,String viewurl,
	String login)
    {
out.println();
       out.println("         <updater>") ;
        out.print(  "            <user viewurl=\"") ;
	out.print(viewurl);out.println("\">") ;
        out.print(  "               <name login=\"") ;
	out.print(login);out.println("\"/>") ;
       out.println("            </user>") ;
        out.print(  "         </updater>");
      }

    public void writeBeginLabels(java.io.PrintWriter out)
    {
out.println();out.print( "         <labels>");
      }

    public void writeLabel(java.io.PrintWriter out,String project,
	String labelname,
	String viewurl)
    {
out.println();out.print( "            <label project=\"") ;
	out.print(project);out.print("\" name=\"") ;
	out.print(labelname);out.print("\" viewurl=\"") ;
	out.print(viewurl);out.print("\"/>");
      }

    public void writeEndLabels(java.io.PrintWriter out)
    {
out.println();out.print( "         </labels>");
      }

    public void writeBeginTitle(java.io.PrintWriter out)
    {
out.println();out.print( "         <title>");
      }


    public void writeBeginItem(java.io.PrintWriter out,String itemid,
	String itemnum,
	String content)
    {
out.println();out.print( "            <item id=\"") ;
	out.print(itemid);out.print("\" number=\"") ;
	out.print(itemnum);out.println("\">") ;
        out.print(  "               <content>") ;
	out.print(content);out.print("</content>");
      }

    public void writeEndItem(java.io.PrintWriter out)
    {
out.println();out.print( "            </item>");
      }

    public void writeEndTitle(java.io.PrintWriter out)
    {
out.println();out.print( "         </title>");
      }


    public void writeBeginSnippet(java.io.PrintWriter out)
    {
out.println();out.print( "         <snippet>");
      }

    public void writeSnippetContent(java.io.PrintWriter out,String type,
	String snippet)
    {
out.println();out.print( "	    <content type=\"") ;
	out.print(type);out.print("\">") ;
	out.print(snippet);out.print("</content>");
      }

    public void writeEndSnippet(java.io.PrintWriter out)
    {
out.println();out.print( "	 </snippet>");
      }


    public void writeBeginBody(java.io.PrintWriter out)
    {
out.println();out.print( "         <body>");
      }

    public void writeEndBody(java.io.PrintWriter out)
    {
out.println();out.print( "         </body>");
      }

    public void writeReferences(java.io.PrintWriter out,String numreferences)
    {
out.println();out.print( "         <references count=\"") ;
	out.print(numreferences);out.print("\"/>");
      }

    public void writeEndEntry(java.io.PrintWriter out)
    {
out.println();out.print( "      </entry>");
      }

    public void writeEndSearchResults(java.io.PrintWriter out)
    {
out.println();out.print( "   </searchresults>");
      }

    /* *******************************************************************************
      ***                    --- DO NOT EDIT THIS SECTION --- 
      Construction code
      ******************************************************************************* */
    private String             VERSION_       =  tsi.admin.ServerAdmin.
                                                     getServerDataInterpreter().getBumpedVersionString() ; 
    private com.bralatix.sdk.Context context_        =  null ;

    public searchresults() {}
    public searchresults(com.bralatix.sdk.Context context)
    {
        context_ = context ;
    }
/* *******************************************************************************
   ***                           --- END SECTION --- 
   Construction code
   ******************************************************************************* */

}
