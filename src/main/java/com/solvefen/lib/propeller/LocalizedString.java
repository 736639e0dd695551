/*
 * Returns short UI texts in one of eleven languages through a single shared instance. A caller
 * gets the instance from sharedInstance, picks a language with setLanguage using a two-letter
 * code, and then asks localString for a text by its LocalizedStringEnum key. The chosen language
 * lives in that one instance, so every later lookup anywhere uses it until setLanguage is called
 * again. Each lookup is a nested switch, first on the key and then on the language, with the
 * English text as the fallback for any language a key has no case for.
 */
package com.solvefen.lib.propeller;

public class LocalizedString
{
	/**
	 * Languages that setLanguage can select; LSLE_EN is also the result for any code that matches
	 * none of the others.
	 */
	private enum LocalizedStringLanguageEnum
	{
		LSLE_EN,
		LSLE_PT,
		LSLE_FR,
		LSLE_IT,
		LSLE_DE,
		LSLE_ES,
		LSLE_JA,
		LSLE_KO,
		LSLE_ZH,
		LSLE_RU,
		LSLE_AR;
	}
	
	/**
	 * Created lazily by sharedInstance and then kept; the private constructor makes sharedInstance
	 * the only way to obtain an instance.
	 */
	private static LocalizedString sInstance = null;
	
	/**
	 * Starts as English, so lookups made before any setLanguage call return the English texts.
	 */
	private LocalizedStringLanguageEnum currentLanguage = LocalizedStringLanguageEnum.LSLE_EN;

	/**
	 * Builds the instance on the first call and returns that same object on every later call, so a
	 * language set through it is seen by all callers.
	 */
	public static LocalizedString sharedInstance()
	{
		if (sInstance == null)
		{
			sInstance = new LocalizedString();
		}
		
		return sInstance;
	}
	
	private LocalizedString()
	{
	}
	
	/**
	 * Codes are compared exactly and case-sensitively with String.equals, so "PT" or "pt-BR" do
	 * not match; like any other unknown code they reset the language to English rather than
	 * keeping the previous one. A null argument throws NullPointerException at the first equals
	 * call.
	 */
	public void setLanguage(String language)
	{
		if(language.equals("pt"))
		{
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_PT;
		}
		else if(language.equals("fr"))
		{
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_FR;
		}
		else if(language.equals("it"))
		{
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_IT;
		}
		else if(language.equals("de"))
		{
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_DE;
		}
		else if(language.equals("es"))
		{
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_ES;
		}
		else if(language.equals("ja"))
		{
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_JA;
		}
		else if(language.equals("ko"))
		{
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_KO;
		}
		else if(language.equals("zh"))
		{
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_ZH;
		}
		else if(language.equals("ru"))
		{
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_RU;
		}
		else if(language.equals("ar"))
		{
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_AR;
		}
		else
		{
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_EN;
		}
	}
	
	/**
	 * Shorthand for the two-argument form with no variant; for LSE_Connect_Social the result then
	 * starts with the text "null", because Java string concatenation turns a null reference into
	 * that word.
	 */
	public String localString(LocalizedStringEnum stringID)
	{
		return localString(stringID, null);
	}
	
	/**
	 * Picks the text by key first and by language second. Only LSE_Connect_Social uses variant,
	 * which it puts in front of a dash and the fixed message; for example, variant "Chess" in
	 * English gives "Chess - Connect to play your friends". A null stringID throws
	 * NullPointerException at the outer switch.
	 */
	public String localString(LocalizedStringEnum stringID, String variant)
	{
		// Stays null only when the key reaches the outer default branch.
		String localString = null;
		
		switch(stringID)
		{
		// This key has no Italian or German case, so those two languages get the English text
		// through the inner default.
		case LSE_Timeout:
		{
			// currentLanguage is read at call time, so a setLanguage call between two lookups
			// changes the second result.
			switch(currentLanguage)
			{
			case LSLE_PT:
				localString = "Tempo limite";
				break;
			case LSLE_FR:
				// Non-ASCII characters are written as Unicode escapes, which the compiler turns
				// into the characters themselves, so the source stays plain ASCII.
				localString = "D\u00e9lai de connexion d\u00e9pass\u00e9";
				break;
			case LSLE_ES:
				localString = "Tiempo de espera";
				break;
			case LSLE_JA:
				localString = "\u30bf\u30a4\u30e0\u30a2\u30a6\u30c8";
				break;
			case LSLE_KO:
				localString = "\uc2dc\uac04 \uc81c\ud55c";
				break;
			case LSLE_ZH:
				localString = "\u8d85\u65f6";
				break;
			case LSLE_RU:
				localString = "\u0442\u0430\u0439\u043c-\u0430\u0443\u0442";
				break;
			case LSLE_AR:
				localString = "\u0646\u0641\u0630 \u0627\u0644\u0648\u0642\u062a";
				break;
			// LSLE_EN shares its branch with default, which catches every language this key lists
			// no case for.
			case LSLE_EN:
			default:
				localString = "Timeout";
				break;
			}
		}
		break;
		// Unlike LSE_Timeout, this key has a case for all eleven languages, so the default branch
		// here serves only LSLE_EN.
		case LSE_Close:
		{
			switch(currentLanguage)
			{
			case LSLE_PT:
				localString = "Terminar";
				break;
			case LSLE_FR:
				localString = "Finir";
				break;
			case LSLE_ES:
				localString = "Concluir";
				break;
			case LSLE_JA:
				localString = "\u7ae3\u5de5";
				break;
			case LSLE_KO:
				localString = "\ub05d\ub0b4\ub2e4";
				break;
			case LSLE_ZH:
				localString = "\u5b8c\u6bd5";
				break;
			case LSLE_RU:
				localString = "\u041a\u043e\u043d\u0435\u0446";
				break;
			case LSLE_AR:
				localString = "\u0642\u0631\u064a\u0628";
				break;
			case LSLE_IT:
				localString = "Finire";
				break;
			case LSLE_DE:
				localString = "Fertig";
				break;
			case LSLE_EN:
			default:
				localString = "Close";
				break;
			}
		}
		break;
		case LSE_Yes:
		{
			switch(currentLanguage)
			{
			case LSLE_PT:
				localString = "Sim";
				break;
			case LSLE_FR:
				localString = "Oui";
				break;
			case LSLE_ES:
				localString = "S\u00ed";
				break;
			case LSLE_JA:
				localString = "\u306f\u3044";
				break;
			case LSLE_KO:
				localString = "\ub124";
				break;
			case LSLE_ZH:
				localString = "\u5bf9";
				break;
			case LSLE_RU:
				localString = "\u0414\u0430";
				break;
			case LSLE_AR:
				localString = "\u0646\u0639\u0645 \u0641\u0639\u0644\u0627";
				break;
			case LSLE_IT:
				localString = "S\u00ec";
				break;
			case LSLE_DE:
				localString = "Ja";
				break;
			case LSLE_EN:
			default:
				localString = "Yes";
				break;
			}
		}
		break;
		// Italian has no case for this key and falls through to the English "No".
		case LSE_No:
		{
			switch(currentLanguage)
			{
			case LSLE_PT:
				localString = "N\u00e3o";
				break;
			case LSLE_FR:
				localString = "Non";
				break;
			case LSLE_ES:
				localString = "Sin";
				break;
			case LSLE_JA:
				localString = "\u30ce\u30fc";
				break;
			case LSLE_KO:
				localString = "\uc544\ub2c8";
				break;
			case LSLE_ZH:
				localString = "\u5426";
				break;
			case LSLE_RU:
				localString = "\u041d\u0435\u0442";
				break;
			case LSLE_AR:
				localString = "\u0644\u0627";
				break;
			case LSLE_DE:
				localString = "Nein";
				break;
			case LSLE_EN:
			default:
				localString = "No";
				break;
			}
		}
		break;
		// Every language puts variant first and a fixed suffix after it; variant is neither
		// checked nor trimmed before it is joined.
		case LSE_Connect_Social:
		{
			switch(currentLanguage)
			{
			case LSLE_PT:
				localString = variant + " - Conectar, jogar com seus amigos";
				break;
			case LSLE_FR:
				localString = variant + " - Connecter pour jouer avec vos amis";
				break;
			case LSLE_ES:
				localString = variant + " - Conecte y jugar con tus amigos";
				break;
			case LSLE_JA:
				localString = variant + " - \u63a5\u7d9a\u3057\u3066\u3001\u304a\u53cb\u9054\u3068\u904a\u3073\u307e\u3059";
				break;
			case LSLE_KO:
				localString = variant + " - \uc5f0\uacb0\ud558\uace0 \uce5c\uad6c\uc640 \ud568\uaed8 \ud50c\ub808\uc774";
				break;
			case LSLE_ZH:
				localString = variant + " - \u8fde\u63a5\u5e76\u4e0e\u4f60\u7684\u670b\u53cb\u4e00\u8d77\u73a9";
				break;
			case LSLE_RU:
				localString = variant + " - \u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u0438 \u0438\u0433\u0440\u0430\u0442\u044c \u0441\u043e \u0441\u0432\u043e\u0438\u043c\u0438 \u0434\u0440\u0443\u0437\u044c\u044f\u043c\u0438";
				break;
			case LSLE_AR:
				localString = variant + " - \u0631\u0628\u0637 \u0644\u0644\u0639\u0628 \u0623\u0635\u062f\u0642\u0627\u0626\u0643";
				break;
			case LSLE_IT:
				localString = variant + " - Connetti i giocare con i tuoi amici";
				break;
			case LSLE_DE:
				localString = variant + " - Verbinden, um mit Ihren Freunden zu spielen";
				break;
			case LSLE_EN:
			default:
				localString = variant + " - Connect to play your friends";
				break;
			}
		}
		break;
		// All eleven languages have a case here, so only LSLE_EN reaches the default branch.
		case LSE_Network_Error:
		{
			switch(currentLanguage)
			{
			case LSLE_PT:
				localString = "Carregando cancellar. Por favor tente de novo mais tarde";
				break;
			case LSLE_FR:
				localString = "Chargement annul\u00e9. Veuillez r\u00e9essayer plus tard";
				break;
			case LSLE_ES:
				localString = "Cargando cancelado. Por favor, int\u00e9ntelo de nuevo m\u00e1s tarde";
				break;
			case LSLE_JA:
				localString = "\u8aad\u307f\u8fbc\u307f\u4e2d\u30ad\u30e3\u30f3\u30bb\u30eb. \u3057\u3070\u3089\u304f\u3057\u3066\u304b\u3089\u3082\u3046\u4e00\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044";
				break;
			case LSLE_KO:
				localString = "\ub85c\ub4dc \ucde8\uc18c. \ub098\uc911\uc5d0 \ub2e4\uc2dc \uc2dc\ub3c4 \ud574\uc8fc\uc2ed\uc2dc\uc624";
				break;
			case LSLE_ZH:
				localString = "\u88c5\u8f7d\u53d6\u6d88. \u8bf7\u7a0d\u540e\u518d\u8bd5";
				break;
			case LSLE_RU:
				localString = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 o\u0442\u043c\u0435\u043d\u0438\u0442\u044c. \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443 \u043f\u043e\u0437\u0436\u0435";
				break;
			case LSLE_AR:
				localString = "\u0627\u0633\u062a\u063a\u0631\u0642 \u0627\u0644\u062a\u062d\u0645\u064a\u0644 \u0648\u0642\u062a\u0627 \u0637\u0648\u064a\u0644\u0627 \u0628\u0633\u0628\u0628 \u0633\u0648\u0621 \u0634\u0628\u0643\u0629. \u0627\u0644\u0631\u062c\u0627\u0621 \u0645\u0639\u0627\u0648\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629 \u0641\u064a \u0648\u0642\u062a \u0644\u0627\u062d\u0642.";
				break;
			case LSLE_IT:
				localString = "Caricamento annullata. Per favore riprova pi\u00f9 tardi";
				break;
			case LSLE_DE:
				localString = "Laden abgebrochen. Bitte versuchen Sie es sp\u00e4ter noch einmal";
				break;
			case LSLE_EN:
			default:
				localString = "Loading of the multiplayer session took too long due to poor network. Please try again later.";
				break;
			}
		}
		break;
		case LSE_Tournament_End_Warn:
		{
			switch(currentLanguage)
			{
			case LSLE_PT:
				localString = "Torneio acaba em breve. Jogar muitas vezes!";
				break;
			case LSLE_FR:
				localString = "Le tournoi se termine bient\u00f4t. Jouez souvent pour grimper dans le classement !";
				break;
			case LSLE_ES:
				localString = "Torneo de acabar pronto. Juega a menudo!";
				break;
			case LSLE_JA:
				localString = "\u30c8\u30fc\u30ca\u30e1\u30f3\u30c8\u306f\u3059\u3050\u306b\u7d42\u308f\u308a\u307e\u3059\u3002\u983b\u7e41\u306b\u30d7\u30ec\u30a4\uff01";
				break;
			case LSLE_KO:
				localString = "\ub300\ud68c\ub294 \uace7 \ub05d. \uc790\uc8fc \ud50c\ub808\uc774!";
				break;
			case LSLE_ZH:
				localString = "\u6bd4\u8d5b\u5373\u5c06\u7ed3\u675f\u3002\u7ecf\u5e38\u73a9\uff01";
				break;
			case LSLE_RU:
				localString = "\u0422\u0443\u0440\u043d\u0438\u0440 \u0437\u0430\u043a\u0430\u043d\u0447\u0438\u0432\u0430\u0435\u0442\u0441\u044f \u0432 \u0431\u043b\u0438\u0436\u0430\u0439\u0448\u0435\u0435 \u0432\u0440\u0435\u043c\u044f. \u0427\u0430\u0441\u0442\u043e Play.";
				break;
			case LSLE_AR:
			  	localString = "\u0627\u0644\u0628\u0637\u0648\u0644\u0629 \u0633\u062a\u0646\u062a\u0647\u064a \u0642\u0631\u064a\u0628\u0627. \u0644\u0639\u0628 \u0627\u0644\u0645\u0632\u064a\u062f \u0645\u0646 \u0627\u0644\u062c\u0647\u0648\u062f \u0644\u062a\u062d\u0633\u064a\u0646 \u0641\u0631\u0635\u062a\u0643 \u0641\u064a \u0627\u0644\u0641\u0648\u0632";
			  	break;
			case LSLE_IT:
				localString = "Torneo finisce presto. Gioca spesso!";
				break;
			case LSLE_DE:
				localString = "Turnier endet bald. Jetzt spielen!";
				break;
			case LSLE_EN:
			default:
				localString = "Tournament is ending soon. Play more to improve your chance of winning!";
				break;
			}
		}
		break;
		// All eleven languages are covered, so the English text is returned only for LSLE_EN.
		case LSE_Tournament_Start:
		{
			switch(currentLanguage)
			{
			case LSLE_PT:
				localString = "Torneio j\u00e1 come\u00e7ou.";
				break;
			case LSLE_FR:
				localString = "Un nouveau tournoi va commencer.";
				break;
			case LSLE_ES:
				localString = "Torneo ha comenzado.";
				break;
			case LSLE_JA:
				localString = "\u30c8\u30fc\u30ca\u30e1\u30f3\u30c8\u304c\u958b\u59cb\u3055\u308c\u307e\u3057\u305f";
				break;
			case LSLE_KO:
				localString = "\ub300\ud68c\uac00 \uc2dc\uc791\ub418\uc5c8\uc2b5\ub2c8\ub2e4";
				break;
			case LSLE_ZH:
				localString = "\u6bd4\u8d5b\u5f00\u59cb";
				break;
			case LSLE_RU:
				localString = "\u0422\u0443\u0440\u043d\u0438\u0440 \u043d\u0430\u0447\u0430\u043b\u0441\u044f";
				break;
			case LSLE_AR:
				localString = "\u0648\u0642\u062f \u0628\u062f\u0623\u062a \u0627\u0644\u0628\u0637\u0648\u0644\u0629 \u0627\u0644\u062c\u062f\u064a\u062f\u0629.";
				break;
			case LSLE_IT:
				localString = "Un nuovo torneo \u00e8 iniziato.";
				break;
			case LSLE_DE:
				localString = "Turnier hat begonnen.";
				break;
			case LSLE_EN:
			default:
				localString = "A new tournament has started.";
				break;
			}
		}
		break;
		// None of the eight current keys reaches this branch, because each has a case above; a key
		// added to LocalizedStringEnum without a matching case here makes localString return null.
		default:
		break;
		}
		
		return localString;
	}
}
