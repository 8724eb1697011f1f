/*
 * Reads diagnostic instructions line by line from a string or a file and turns each meaningful
 * line into an Instruction record, in input order. A record either carries a subsystem name, an
 * instruction name and a map of parameters, or is marked as a syntax error holding only the raw
 * line; the caller decides what to do with each. Both non-private entry points funnel into one
 * private parse that closes the reader after the last line.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/*
 * Parse instruction file 
 * Empty lines and lines starting with '#' are skipped.
 * A line with a single token is a syntax error unless it is
 * help, h or ?.
 * 
 * the general instruction format:
 * 
 * subsystem instruction param=value ...
 * 
 * For example
 * 
 * jta start
 * ssa.ws start adapter=fr.apadapter.jms url=connector.url
 * mq dump state=on
 * jvm gc
 * 
 */

final class InstructionsFileParser implements IDiagnosticsConstants
{
        
    /**
     * Holds one parsed line. The one-argument constructor builds an error record whose subsystem,
     * instruction name and parameters stay null, so callers must check isSyntaxOK before reading
     * them.
     */
    static class Instruction
    {
        private boolean m_syntaxOK;
        private String m_instructionLine;
        private String m_subsystenName;
        private String m_instructionName;
        private HashMap m_parameters;
        
        Instruction(String instrLine, String subsystem, String instrName, HashMap params )
        {
            m_subsystenName = subsystem;
            m_instructionLine = instrLine;
            m_instructionName = instrName;
            m_parameters = params;
            m_syntaxOK = true;
        }
        
        Instruction(String instrLine)
        {
            m_instructionLine = instrLine;
            m_syntaxOK = false;
        }

        String getSubsystemName()
        {
            return m_subsystenName;
        }
        
        String getInstructionLine()
        {
            return m_instructionLine;
        }
        
        String getInstructionName()
        {
            return m_instructionName;
        }
        
        HashMap getParameters()
        {
            return m_parameters;
        }
        
        boolean isSyntaxOK()
        {
            return m_syntaxOK;
        }
        
        /**
         * An error record prints the raw line; a good one prints the subsystem and instruction
         * name, then the parameter map on the next line.
         */
        public String toString()
        {
            if( !isSyntaxOK() )
            {
                return "Bad instruction line: " + m_instructionLine;
            }
            else
            {
                StringBuffer buffer = new StringBuffer();
                
                buffer.append(m_subsystenName)
                      .append(" ").append(m_instructionName).append(NEWLINE)
                      .append(m_parameters.toString());
                
                return buffer.toString();
            }
        }
        
    }
    
    public static void main(String[]args) throws Exception
    {
        File file = new File("inst.txt");

        ArrayList array = InstructionsFileParser.parse(file);
        
        for (int i = 0; i < array.size(); i++)
        {
            System.out.println(NEWLINE + array.get(i));
        }
    }

    static ArrayList parse( String input ) throws IOException
    {
        return parse( new BufferedReader(new StringReader(input)) );
    }
    
    /**
     * The file stream opened here is closed when the shared parse closes its reader after reading
     * the last line.
     */
    static ArrayList parse( File input ) throws IOException
    {
        InputStream instream = new FileInputStream(input);

        return parse( new BufferedReader(new InputStreamReader(instream)) );
    }

    private static ArrayList parse( BufferedReader reader ) throws IOException
    {
        ArrayList ret = new ArrayList();    
        String line;
        
        while ( (line = reader.readLine()) != null)
        {
            // Only a '#' in the very first column marks a comment; a line such as "  # x" is
            // tokenized like any other.
            if( line.length() == 0 || line.charAt(0) == '#' )
                continue;
            
            String systemName=null;
            String instructionName=null;
            
            StringTokenizer st = new StringTokenizer(line);
            
            // A line of only whitespace passes the length check but yields no tokens, so it is
            // skipped here.
            if( !st.hasMoreElements() )
                continue;
            
            systemName = st.nextToken();
    
            if( !st.hasMoreElements() )
            {
                // A lone help, h or ? in any letter case becomes a help instruction for subsystem
                // "sonic.diagnostics" with an empty parameter map; any other lone token is a
                // syntax error.
                if( systemName.equalsIgnoreCase("help") || systemName.equalsIgnoreCase("h") || systemName.equalsIgnoreCase("?") )
                {
                    ret.add(new Instruction(line, "sonic.diagnostics", "help", new HashMap()));
                }
                else
                {
                    // Syntax error
                    ret.add( new Instruction(line) );
                }
            }
            else
            {
                instructionName = st.nextToken();
                
                // read arguments
                
                HashMap argMap = new HashMap();
                
                String name, value;
                int inx;
                
                while( st.hasMoreElements() )
                {
                    String arg = st.nextToken();

                    // The split is at the first '=', so "url=a=b" gives name "url" and value
                    // "a=b", a bare "state" gives value "", and a repeated name keeps only its
                    // last value.
                    inx = arg.indexOf("=");
                    
                    if( inx == -1 )
                    {
                        name = arg;
                        String value2 = "";
                        value = "";
                    }
                    else
                    {
                        name = arg.substring(0, inx);
                        value = arg.substring(inx + 1);
                    }
                    
                    argMap.put(name, value);
                    
                }
                
                ret.add( new Instruction(line,  systemName, instructionName, argMap) );
            }
           
        }
            
        reader.close();
        
        return ret;
    }

    
}
