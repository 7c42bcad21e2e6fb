/*
 * Shows a scrollable list of 26 promoted apps and a detail view for one of them, from which the
 * user can order the app for themselves or send it to a phone number. titles, descriptions, codes
 * and iconFiles are parallel arrays indexed by selected. canHandle turns key codes into selection
 * moves, switches between list and detail, starts 200 ms, 40-pixel scroll steps in the detail text
 * and opens the order menu; paintContent draws whichever view detailMode names and animates those
 * steps. The order menu, the phone-number input and the result alerts are chained through the
 * dialog field: onMessage reacts to a choice in the current alert, onCommand to the phone input's
 * commands, and onVisibilityChanged posts a result alert. phoneNumber stays set from a valid gift
 * number until that result alert, which is how the alert tells a gift from an own order.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class GiftScreen extends Displayable {

    /**
     * Midlet state taken from the host; it supplies the fonts, the payment request, the phone
     * input and the state change used when leaving.
     */
    private final GameState app;
    /**
     * Recolored copy of app.textFont, built with the first three palette entries, used for the row
     * labels and the order box caption.
     */
    private final BitmapFont font;

    /** display detail overlay for selected gift */
    private volatile boolean detailMode;

    /**
     * Geometry of the bottom button bar: the bar is 1.5 text-font heights tall and sits at the
     * bottom of the screen, and the list viewport is everything between the 40-pixel header and
     * the bar.
     */
    private final int barHeight, barTextY, barY, listHeight;

    /**
     * Index into the parallel arrays, so it must stay in 0..titles.length-1 whenever the detail
     * view or an order uses it; -1 means nothing is selected and hides the Info/Zamów button.
     */
    private volatile int selected;

    /**
     * listContentHeight is 26 rows of 50, so 1300. detailViewHeight is the detail text viewport:
     * the panel starts at y 90, 50 below the list top, so the viewport ends at barY.
     */
    private final int listContentHeight, detailViewHeight;

    /**
     * How far the list is scrolled down, in pixels; row i is drawn with its top at 40 + i * 50 -
     * scrollY.
     */
    private volatile int scrollY;

    /**
     * Pixel widths of the bar labels measured with app.textFont; each button is 10 wider so its
     * label has 5 pixels on either side.
     */
    private final int backLabelWidth, backButtonWidth, infoLabelWidth, infoButtonWidth;

    private final int orderLabelWidth, orderButtonWidth, freeLabelWidth;

    /**
     * Vertical offset that centers a line of font inside the 40-pixel order box.
     */
    private final int labelOffsetY;

    private final int orderBoxWidth, freeLabelX;

    /**
     * Wrapped description shown in detail mode; rebuilt by toggleDetail every time the detail view
     * opens, so it always matches the current selection.
     */
    private volatile WrappedTextBox detailPanel;

    /**
     * Guards detailScrollY, flingEndTime and flingUp, which canHandle writes and paintContent
     * reads and writes during a fling.
     */
    private Object scrollLock = new Object();

    /**
     * Offset of the detail text, from 0 at the top down to detailViewHeight - detailPanel.height.
     * During a fling it holds the starting offset.
     */
    private int detailScrollY;

    /**
     * 0 means no fling is running; otherwise the local time at which the current 200 ms step ends.
     * canHandle starts a new step only while it is 0.
     */
    private long flingEndTime = 0;

    /** last clicked direction - up when true, down when false */
    private boolean flingUp;

    /**
     * Alert currently on screen, or null. GameHost.NO_DIALOG is set only briefly inside onCommand
     * and onMessage to mean that the branch took care of the screen itself, and is turned back
     * into null before those methods return.
     */
    private AlertDialog dialog;

    /**
     * Recipient for a gift. It is set by a valid OK in onCommand and cleared on cancel or when the
     * result alert is built, so a non-null value there marks the pending request as a gift.
     */
    private String phoneNumber;

    /**
     * One icon per entry of iconFiles, in the same order as titles; an entry may be null, and the
     * list skips drawing it.
     */
    private Image[] icons;

    /**
     * Shading for the two scroll bars: dark ARGB shades for the light list rows, light shades for
     * the black detail background.
     */
    private final int[][] shadowGradient, detailShadowGradient;

    /**
     * Row labels; its length of 26 fixes listContentHeight and the wrap-around in canHandle, and
     * descriptions, codes and iconFiles must keep the same length and order.
     */
    private String[] titles = {
        "Owocowe Bąbelki",
        "Zwierzaki Atakują",
        "Operacja Rzeka",
        "Roślinki vs Duchy",
        "Magiczny Totem",
        "Wojna Czołgów",
        "Bombki Mikołaja",
        "Odpicuj Furę",
        "Diamenty",
        "Magiczna Rybka",
        "MissWapster",
        "Pyton Super Wąż",
        "SuperDetektor",
        "Moja Rybka",
        "PiardoFon",
        "Kreatorka Mody",
        "Żywa Woda",
        "Wojownicy z Ulicy",
        "MobiŚciąga",
        "Data Śmierci",
        "Strip Rentgen",
        "Rentgen",
        "Prezentofon",
        "Wuwuzela",
        "Test Zdrady",
        "Roślinki vs Robale"
    };

    /**
     * Detail text per entry, wrapped by WrappedTextBox in toggleDetail with the order line
     * appended.
     */
    private String[] descriptions = {
        "Bąbelki" + " od wielu lat cieszą ludzi i nigdy się nie nudzą. Czym nasza wersja różni się od innych tego typu gier? Po pierwsze - jest naprawdę KOLOROWA. Nie można oderwać wzroku! Po drugie - oferujemy Ci aż trzy tryby rozgrywki oraz wiele urozmaiceń, których nie znajdziesz u konkurencji - czaszki, supermoce, ranking... trofea! A po trzecie - nasza gra jest ZA DARMO! Tak, tak, to nie żart, to wszystko dzieje się naprawdę. Pobierz Bąbelki już teraz!",
        "Już nie tylko zajączek jest wkurzony. Także skunks, królik, żółw i jeżyk oraz wiewióra mają ochotę przyfasolić niedźwiedziowi! Zwierzaki w lesie podnoszą głowy! Podnoszą, patrzą z tęsknotą w niebo i marzą o tym, żeby polecieć wysoko do góry, a potem spaść z impetem prosto na głowy cholernych, panoszących się wszędzie misiów. Pomóż zwierzakom osiągnąć spokój w lesie, a przy okazji zapewnij sobie bombową zabawę!",
        "To chyba Nil... albo Amazonka! Nie wiadomo, gdzie są jej źródła, bo nikt tam jeszcze nie dotarł. Rzeka patrolowana jest przez przyjaznych Indian w swoich kanoe, które nazywają dla niepoznaki Apache, Black Hawk, Schleswig-Holstein... No i jesteś Ty, w środku swojego samolotu turystycznego PZL MUCHA przypadkiem wyposażonego w szybkostrzelne działka. Z jakiego powodu się tu znajdujesz? Też nie wiadomo. Jedno jest pewne - u celu czeka odpowiedź na te i inne pytania!",
        "Być może nikt Ci tego nie powiedział, ale tak jest: ta walka trwa już od stuleci i nie chce się zakończyć. Roślinki każdego dnia muszą bronić się przed głupimi duchami. Główny strateg Zielonych, czyli kaktus Kakto, jest zmęczony walką i szuka następcy. Zostań nim! Może Tobie uda się zakończyć wojnę, wypędzić duchy z krainy roślinek, zaprowadzić porządek, spokój i harmonię oraz sprawić, że pomidory znów będą smakować jak dawniej!",
        "Ponad SZEŚĆ TYSIĘCY ZŁ za uncję! Tak się przedstawia obecnie cena złota na rynkach. Chyba warto go trochę poszukać? W Magicznym Totemie na każdej planszy stoi złoty posążek - tytułowy Totem. Musisz go tylko zdobyć - ostrożnie, pomalutku usuwając niepotrzebne elementy z planszy. Pobierz za darmo Magiczny Totem, a jeszcze dziś wieczór będziesz OBRZYDLIWIE BOGATY...",
        "Już teraz możemy powiedzieć to wprost - najwspanialsza gra roku 2011! Dajemy Ci coś, czego nie potrafi zapewnić rzekomo potężna ewolucja, dajemy Ci coś o czym każdy śni po nocach - zamieniamy Cię w CZOŁG! Pobierz grę, wystaw lufę, zakasaj gąsienice i rusz do wspaniałej walki pancernej o losy Europy i świata.",
        "Specjalnie dla Was Święty Mikołaj przygotował niespodziankę i obiecał, że NIE BĘDZIE PREZENTÓW, dopóki mu nie pomożesz! Fajnie, co? Nie dość, że sprzątanie pokoju, że mycie okien, trzepanie dywanów, świąteczne zakupy, pomoc w kuchni, dekorowanie choinki, to jeszcze trzeba pomóc Dziadowi... Co jest do zrobienia? Porządki w bombkach! Na pewno będzie kolorowo, będzie świątecznie i... no po prostu BOMBASTYCZNIE! Pobierz grę i zacznij Święta!",
        "Co robić by dziewczęta smukłe i godziwie obdarzone przez naturę częściej patrzyły na Ciebie przychylnym wzrokiem? Odstaw kaszlaka na śmietnik (najlepiej po zmroku) i kopsnij się na wózek marzeń. Od dzisiaj tuning to Twoje drugie imię, a pierwsze - LANS! Niech producenci aluminium liżą Ci stopy, a fabryka laminatu stanie pod Twoim domem. Stwórz taką furkę by Colin błagał Cię o kluczyki. Zostań władcą szos, pogromcą zakrętów i postrachem serpentyn! Oprócz tej gry NIC więcej do życia Ci nie potrzeba! Cały świat motoryzacji zamknęliśmy w tej jednej aplikacji!",
        "Diamonds are men's best friends - w wolnym tłumaczeniu oznacza to: Człowieku ratuj się! Nigdy już nie przestaniesz grać! Diamenty to rozrywka ostateczna, prosta i niegłupia zarazem. Na czym to polega? Na tym do czego tak nie mogła zagonić Cie mama - układaniu! Tylko tyle i aż tyle! Przygotowaliśmy dla Ciebie dwa typy rozgrywki - normalny i... nienormalny czyli czasowy. Jeśli chcesz poznać je lepiej - zagraj!",
        "Wspaniały magiczny staw czeka na Twoje rozkazy. Tu wszystko możesz wyczarować, zaczarować, a na pewno nic nie może Cię ROZczarować! Pobierz grę i zobacz, że magia istnieje naprawdę. Tylko od Ciebie zależy jaki świat stworzysz. Ty tu czarujesz :)",
        "Dziewczyny, to gra specjalnie dla nas! Przygarnij na komórkę swoją własną Miss, a potem towarzysz jej na każdym kroku życia - karm, chodź razem z nią na zakupy, szukaj pracy, doskonal umiejętności i wykonuj rozmaite zadania, dzięki którym Twoja Miss będzie lepsza! NOWOŚĆ! W najnowszej wersji gry możesz zagrać w sieci. Sprawdź jak wyglądają inne MISSki, wygrywaj konkursy piękności!",
        "Twój najlepszy przyjaciel powrócił! Wygłodniały, zabiedzony, ale wciąż z tym samym błyskiem w oku. Pyton. Super Wąż. Jest tu i znowu chce się bawić. Chce zajadać jabłka, biegać... sorry - sssunąć po ogrodzie, wyginać się na lewo i prawo. Przygarnij Pytona zupełnie za darmo. Zostaw wszystkie nudne zajęcia i oddaj się prokrastynacji! (łac.: zabawa wężem)",
        "Pobierz ZA DARMO detektor, który odmieni Twoją komórkę i Twoje życie. SuperDetektor to aplikacja dostępna do tej pory tylko agencjom wywiadowczym. Po raz pierwszy w historii udostępniona cywilom. Wyposażymy Cię w: Wykrywacz kłamstw, Alkomat, Miernik Smrodu, Skaner Zjawisk Paranormalnych, Analizator oddechu, Tester MIŁOŚCI, Daktyloskop oraz... SEKS-Test! Aż osiem samodzielnych aplikacji w jednej. I to za darmo! Szaleństwo! Ściągnij SuperDetektor, zdobywaj bezkarnie poufne informacje. Szybko, nim zrobią to Twoi znajomi!!!",
        "Akwarium w Twoim telefonie! Gratulacje! Właśnie w spadku otrzymujesz niewielki staw, gdzie będziesz hodować rybki. To świetna zabawa - opiekuj się rybami, karm, urządzaj dla nich dno, a w wolnych chwilach - wędkuj :)",
        "Zabaw sie z Piardofonem! Dzięki naszej aplikacji zrobisz znajomym wspaniałe psikusy! Żarty, nie bedą może wyszukane ale za to śmieszne! A o to przecież chodzi! Piardofon wspaniale pierdzi, beka a czasem puści nawet pawia! Może to zrobić z ukrycia! Wystarczy, że ustawisz czas po jakim odtworzy wybrany dźwięk! Wystarczy teraz położyć telefon i czekać na efekty! NOWOŚĆ! Wprowadziliśmy możliwość wysyłania pierdzących MMSów! Aby wysłać komuś wybranego piarda, po prostu podaj jego numer! Będzie w szoku!",
        "Wejdź w kolorowy świat mody, pełen blichtru, błysku fleszów i sławy. Od dzisiaj wszystko Twoje marzenia ciuchowe mogą się spełnić jak za dotknięciem czarodziejskiej różdżki! Możesz tworzyć dowolną ilość wyśnionych kreacji, na tysiące sposobów modyfikować każdą część ubioru, tworzyć dowolne makijaże, zmieniać opaleniznę modelek... A to dopiero początek! Wystawiaj swoje kreacje do rywalizacji z innymi kreatorkami, sprzedawaj swoje ciuchy i zarabiaj na tym kasę, rozmawiaj z graczami oraz zdobywaj TROFEA! Możliwości gry są praktycznie nieograniczone, więc już teraz rozpocznij swoją wielką przygodę z modą, a kto wie, może to właśnie Ty zostaniesz największą kreatorką mody XXI wieku?",
        "Żywa woda ma naprawdę niesamowite możliwości, postawi na nogi Twojego skostniałego Androida. Zobacz jak może zmienić się Twój telefon - jak za dotknięciem czarodziejskiej różdżki ekran rozbłyśnie się feerią barw i zacznie przyjemnie falować z każdym dotykiem, a od czasu do czasu spadną nań krople deszczu! Tylko z naszą aplikacją Twoje tapety zyskają nie trzeci, a czwarty wymiar - staną się cudownie animowane!",
        "Wojownicy z Ulicy to gra oficjalnie zatwierdzona przez Ministerstwo Reedukacji jako najlepszy wentyl bezpieczeństwa. Gdy dostajesz szału bo nauczyciel, bo mama, bo kanar, bo kelner, bo cokolwiek - daj upust swoim emocjom w grze! Stwórz postać podobną do siebie, wyjdź na ulicę i zacznij naparzać innych. Ustawki nigdy nie były tak łatwe! Twój cel to wychować wojownika niezwyciężonego, przed którym drżą pylony Mostu Siekierkowskiego i silosy Zakładów Petrochemii Płock. Więc co? Koniec tej gadki, czas zakasać rękawy i obić komuś... przekonać kogoś do swoich racji!",
        "Oddajemy w Twoje ręce potężne narzędzie oznaczające definitywny koniec Twoich bolączek z językiem polskim. Dzięki MobiŚciądze będziesz mieć więcej czasu dla siebie. Aplikacja zapewnia Ci kompleksową wiedzę nie tylko z zakresu obowiązkowych książek (streszczenia!), ale również ich autorów (biografie), epok i motywów literackich. Pozostaje nam życzyć Ci samych pozytywnych ocen, oczywiście zdobytych dzięki MobiŚciądze!",
        "Upływa szybko życie, za dzień, za rok, za chwilę... No właśnie, kiedy dokładnie? Chyba każdy chciałby poznać tę najważniejszą (a niewątpliwie ostatnią) datę w swoim życiu. Czy trzeba iść do wróżki? A może do jasnowidza? Nic z tych rzeczy! Wypełnij ten wyjątkowy TEST ŚMIERCI. Nie ma obecnie lepszej metody by poznać odpowiedź na pytanie ile czasu Ci jeszcze zostało. Odpowiedz na kilkanaście specjalistycznych pytań i poznaj prawdę o SOBIE. Ona tu jest, musisz ją tylko odsłonić... Twoja DATA ŚMIERCI.",
        "Zrób zdjęcie Strip Rentgenem i zobacz co znajomi noszą pod ubraniem ;). Już nic się nie ukryje przed Twoim wzrokiem! Pokaż znajomym, że wiesz, co ukrywają przed światłem. Będą zszokowani! Dodaliśmy 'filtry' fotograficzne wykrywające broń, implanty, bieliznę i wiele innych. Wykorzystaj je i strzelaj odjechane fotosy!",
        "Rentgen w Twoim telefonie! Chcesz zabłysnąć w towarzystwie?! Już teraz zmień za DARMO swoją komórkę w Rentgen! Prześwietlaj swoich znajomych! Bedą wprost zszokowani! Dodaliśmy nowe super zdjęcia! Śruby w kolanie, pęknięte kości, czipy w głowie i wiele więcej! Sprawdź teraz, wspaniała zabawa i ubaw gwarantowane!",
        "Nareszcie koniec rozterek! Koniec z nieprzespanymi nocami, koniec z nadkwasotą, już dość! Nie musisz nigdy więcej zastanawiać się jaki prezent wybrać bliskim. Prezentofon to aplikacja wyposażona niemalże w sztuczną inteligencję, która za pomocą skomplikowanych równań zaproponuje idealnie skrojony prezent dla wybranej przez Ciebie osoby. Odpowiedz na kilka pytań dotyczących tego, kogo chcesz obdarować, a po chwili otrzymasz szczegółową propozycję.",
        "Dżambo! (afr.: cześć!) Jestem Twoją wuwuzelą. Przyjechałam prosto z RPA do braci z Polska. Będę służyć Ci dzień i noc, będę dawać jedyne niepowtarzalne wuwuzelowe dźwięki, najgłośniejsze na świecie! Noś mnie zawsze ze sobą, dmuchaj we mnie na meczach, urodzinach, stypach, w chwilach uniesień towarzyskich, albo po prostu zawsze!",
        "Zdrada to poważna sprawa, więc lepiej nie pozostawiać jej domysłom i poszlakom. Lepiej poradzić się specjalisty. Tak się przypadkowo składa, że mieliśmy doskonałego specjalistę od zdrady. Już nie mamy, bo zaszyliśmy go w specjalnej aplikacji. Pobierz ją teraz, za darmo, a specjalista przy pomocy zestawu specjalistycznych pytań bezbłędnie sprawdzi czy Twój partner to... ZDRAJCA!",
        "Być może nikt Ci tego nie powiedział, ale tak jest: ta walka trwa już od stuleci i nie chce się zakończyć. Roślinki każdego dnia muszą bronić się przed głupimi robalami. Główny strateg Zielonych, czyli kaktus Kakto, jest zmęczony walką i szuka następcy. Zostań nim! Może Tobie uda się zakończyć wojnę, wypędzić robale z krainy roślinek, zaprowadzić porządek, spokój i harmonię oraz sprawić, że pomidory znów będą smakować jak dawniej!",
    };

    /**
     * Per-entry code placed between J2MEORDER# and #ARKANOID in the order tag sent through
     * app.requestPayment.
     */
    private String[] codes = {
        "OWOC",
        "ATAK",
        "RZEKA",
        "DUCHY",
        "TOTEM",
        "WOJNA",
        "BOMBKI",
        "FURA",
        "DIAMENT",
        "RMAGICZNA",
        "MISS",
        "PYTON",
        "SUPER",
        "RYBKA",
        "PIARD",
        "MODA",
        "WODA",
        "WALKA",
        "BRYK",
        "SMIERC",
        "XRTG",
        "RTG",
        "PREZENT",
        "WUWU",
        "ZDRADA",
        "ROBALE"
    };

    /**
     * Image names handed to GameState.loadImage in the constructor, one per title in the same
     * order.
     */
    private String[] iconFiles = {
        "as20",
        "as21",
        "as23",
        "as18",
        "as16",
        "as15",
        "as25",
        "as05",
        "as06",
        "as14",
        "as00",
        "as17",
        "as08",
        "as03",
        "as01",
        "as10",
        "as22",
        "as09",
        "as13",
        "as11",
        "as04",
        "as02",
        "as19",
        "as07",
        "as12",
        "as24",
    };

    /**
     * Sizes the screen through the superclass and derives all layout values from the text fonts,
     * so a change of font changes the bar and label geometry.
     */
    public GiftScreen(GameHost host) {
        super(host, 240, 320);
        app = host.midlet;
        BitmapFont textFont = app.textFont;
        int[] palette = GameState.loadPalette();
        // Each palette entry is passed as a separate color to recolor, and the spacing of the
        // shared font is kept so text measures the same in both fonts.
        font = new BitmapFont(GameState.recolor(textFont.image, palette[0], palette[1],
                palette[2]), textFont.charGap, textFont.lineGap);
        detailMode = false;
        selected = 0;
        // The bar is half a font height taller than the text and barTextY is a quarter height,
        // which centers the label: for a 16-pixel font the bar is 24 tall and text starts 4 below
        // its top.
        barHeight = app.textFont.height * 3 / 2;
        barTextY = app.textFont.height / 4;
        barY = height - barHeight;
        // 40 is the header height, so with the 16-pixel example barY is 296 and listHeight is 256.
        listHeight = barY - 40;
        listContentHeight = titles.length * 50;
        detailViewHeight = listHeight - 50;
        backLabelWidth = app.textFont.stringWidth("Wróć");
        backButtonWidth = backLabelWidth + 10;
        infoLabelWidth = app.textFont.stringWidth("Info/Zamów");
        infoButtonWidth = infoLabelWidth + 10;
        orderLabelWidth = app.textFont.stringWidth("Zamów");
        orderButtonWidth = orderLabelWidth + 10;
        freeLabelWidth = font.stringWidth("Zamów za DARMO!");
        labelOffsetY = (40 - font.height) / 2;
        // The order box starts at x 55, after the 40-pixel icon, and ends 5 pixels before the
        // right edge. freeLabelX centers "Zamów za DARMO!" inside it.
        orderBoxWidth = width - 10 - 50;
        freeLabelX = (orderBoxWidth - freeLabelWidth) / 2;
        // Icons load in the constructor so paintContent only draws them; the array is indexed the
        // same way as titles.
        icons = new Image[iconFiles.length];
        for (int i = 0; i < iconFiles.length; ++i) {
            icons[i] = GameState.loadImage(iconFiles[i]);
        }

        // The list uses dark shades and the detail view light ones, matching the backgrounds each
        // scroll bar is drawn over.
        shadowGradient = GameState.buildGradient(4, 0, 0x77000000, 0xCC000000);
        detailShadowGradient = GameState.buildGradient(4, 0, 0x77FFFFFF, 0xCCFFFFFF);
    }

    public final void onCommand(Command cmd) {
        // Taken before closePhoneInput so the end of the method knows whether an alert was up when
        // the command came in.
        boolean hadDialog = dialog != null;
        host.closePhoneInput();
        if (cmd == host.okCommand) {
            // The typed number is trimmed before validation, so surrounding spaces do not make a
            // good number fail.
            phoneNumber = host.phoneInput.getString().trim();
            if (GameState.isValidNumber(phoneNumber)) {
                // A number without a leading plus gets +48 in front, so 600123456 becomes
                // +48600123456, while +48600123456 is kept as is.
                if (phoneNumber.charAt(0) != '+') {
                    phoneNumber = "+48" + phoneNumber;
                }
                // The recipient number and a colon precede the order tag built from
                // codes[selected] and app.productSuffix. The own-order path in onMessage sends the same
                // tag without them.
                app.requestPayment("Wysyłam prezent...", Integer.toString((730838369
                        - GameState.priceOffset)/GameState.priceDivisor),
                        phoneNumber+":J2MEORDER#"+codes[selected]+"#ARKANOID"+app.productSuffix,
                        "Nie udało się, spróbować jeszcze raz?");
                // NO_DIALOG marks nothing to show; it is turned back into null below without
                // calling showOverlay.
                dialog = GameHost.NO_DIALOG;
            } else {
                // Kind 2 is the invalid-number alert; when it is dismissed, onMessage reopens the
                // phone input with the same text so the user can correct it.
                dialog =
                        AlertDialog.createWithTextAt(host, 2, "Podaj poprawny, 9-cio cyfrowy, " +
                        "numer telefonu (ewentualnie poprzedzony +48)", AlertDialog.OK_ONLY);
            }
        } else {
            // Any command other than OK cancels the gift, so the number is dropped and the next
            // result alert is worded as an own order.
            phoneNumber = null;
            dialog = GameHost.NO_DIALOG;
        }
        if (dialog == GameHost.NO_DIALOG) {
            dialog = null;
            return;
        }
        // On the invalid-number branch the new alert is shown over the screen that closePhoneInput
        // left.
        if (dialog != null || hadDialog) {
            host.showOverlay(dialog);
        }
    }

    public final void onVisibilityChanged(boolean visible) {
        // The flag picks the wording: true gives the success text and false the failure text, and
        // phoneNumber picks the gift or own-order version of the failure.
        final String msg;
        if (phoneNumber != null) {
            msg = visible ? "Udało się! Link do aplikacji zostanie niebawem dostarczony"
                : "Nie udało się wysłać prezentu :(";
            // Kind 3 is a plain result alert that onMessage simply closes. Clearing phoneNumber
            // here ends the gift, so a later own order is not reported as a gift.
            dialog = AlertDialog.createWithTextAt(host, 3, msg, AlertDialog.OK_ONLY);
            phoneNumber = null;
        } else {
            msg = visible ? "Udało się! Link do aplikacji zostanie niebawem dostarczony"
                    : "Nie udało się zamówić :(";
            dialog = AlertDialog.createWithTextAt(host, 3, msg, AlertDialog.OK_ONLY);
        }
        host.showOverlay(dialog);
    }

    /**
     * Reacts to an answer in the current alert, so dialog must be non-null here; kind 1 is the
     * order menu opened from canHandle, kind 2 the invalid-number alert and kind 3 the result
     * alert.
     */
    public final void onMessage(Object message) {
        switch (dialog.kind) {
            case 1:
                switch (dialog.getSelected()) {
                    // Zamów sobie: the order goes out without a recipient, and phoneNumber is not
                    // set, so the result alert uses the own-order wording.
                    case 0:
                        app.requestPayment("Zamawiam...", Integer.toString((730838369
                                - GameState.priceOffset)/GameState.priceDivisor),
                                "J2MEORDER#"+codes[selected]+"#ARKANOID"+app.productSuffix,
                                "Nie udało się, spróbować jeszcze raz?");
                        dialog = GameHost.NO_DIALOG;
                        break;
                    // Wyślij prezent: the alert is removed before the phone input opens, and the
                    // input is filled with the last number typed so a retry does not start empty.
                    case 1:
                        host.showOverlay(null);
                        app.showPhoneInput();
                        host.phoneInput.setString(phoneNumber);
                        dialog = GameHost.NO_DIALOG;
                        break;
                    // Innym razem and any other answer close the menu with nothing else done.
                    case 2:
                        dialog = null;
                        break;
                    default:
                        dialog = null;
                }
                break;
            // The invalid-number alert leads back into the same phone input with the rejected
            // text, so the user can edit it.
            case 2:
                host.showOverlay(null);
                app.showPhoneInput();
                host.phoneInput.setString(phoneNumber);
                dialog = GameHost.NO_DIALOG;
                break;
            case 3:
                dialog = null;
                break;
            default:
                dialog = null;
        }
        // NO_DIALOG means the branch already moved on, so nothing is shown. Otherwise dialog is
        // null here, and showOverlay(null) removes the alert, the same call cases 1 and 2 use.
        if (dialog == GameHost.NO_DIALOG) {
            dialog = null;
            return;
        }
        host.showOverlay(dialog);
    }

    /**
     * Handles one key event and returns false on every path. Moves (-1/-2) are taken for any
     * action except 1, while open/order (-5/-6) and back (-7) only act when action is 0.
     */
    public final boolean canHandle(int action, int keyCode) {
        // key codes -1/-2 move, -5/-6 open or order, -7 goes back
        if (!(keyCode == -2 || keyCode == -1) || action == 1) {
            if (!(keyCode == -5 || keyCode == -6) || action != 0) {
                // Back leaves the screen from the list, but from the detail view it only returns
                // to the list.
                if (keyCode == -7 && action == 0) {
                    if (!detailMode) {
                        state = new Object();
                        host.screenMode = 0;
                        app.setState(3);
                    } else {
                        toggleDetail();
                        // our flow changed, reset state
                        state = new Object();
                    }
                }
            } else if (!detailMode) {
                // In the list, open/order opens the detail view for the selected row; with nothing
                // selected it does nothing.
                if (selected != -1) {
                    toggleDetail();
                    // our flow changed, reset state
                    state = new Object();
                }
            } else {
                // In the detail view it opens the order menu as a kind 1 alert; onMessage handles
                // the three answers in the order they are listed here.
                host.showOverlay(dialog = AlertDialog.createWithTextAt(host, 1,
                        "Zamów sobie albo sprezentuj komuś, za DARMO!",
                        new String[]{"Zamów sobie", "Wyślij prezent", "Innym razem"}));
            }
        } else if (!detailMode) {
            // With no selection, the down key (-2) picks the row under the point 25 pixels below
            // the list top and up picks the row 25 pixels above the list bottom: with scrollY 0,
            // down gives 25 / 50 = row 0.
            if (selected == -1) {
                // nothing selected yet, pick a gift at the visible edge
                selected = ((keyCode == -2 ? 25 : listHeight - 25) + scrollY) / 50;
            } else {
                // select next gift in the given direction
                selected = (titles.length + selected + (keyCode == -2 ? 1 : -1))
                        % titles.length;
            }
            // detect if out of view
            int topY = -scrollY + selected * 50 + 40;
            // The row is pulled down to the list top. Wrapping from the last row to row 0 gives
            // topY = 40 - scrollY, so scrollY drops by scrollY and becomes 0.
            if (topY < 40) { // scroll up, reveal top bit
                scrollY -= 40 - topY;
            } if (topY + 50 >= barY) { // scroll down, reveal bottom bit
                scrollY += topY + 50 - barY;
            }
            // our flow changed, reset state
            state = new Object();
        } else {
            // Up and down in the detail view start a fling instead of moving the selection, and
            // the lock keeps canHandle and paintContent from reading and changing the fling fields
            // at the same time.
            synchronized (scrollLock) {
                // The test reads as (up key and offset below 0) or (offset above its lowest
                // value), and only while no fling is running; paintContent clamps every step to
                // the range.
                if ((flingEndTime == 0) && (keyCode == -1 && detailScrollY < 0
                        || detailScrollY > detailViewHeight
                                - (detailPanel.height))) {
                    flingUp = keyCode == -1;
                    // The step ends 200 ms after the key press, and paintContent derives the
                    // elapsed time from this value.
                    flingEndTime = (toLocalTime(GameState.now()) + 200L);
                    // our flow changed, reset state
                    state = new Object();
                }
            }
        }
        return false;
    }

    /**
     * Switches between list and detail and starts the transition effect. The effect data carries 0
     * when leaving the detail view and 1 when entering it, with the start time and a false flag.
     */
    private void toggleDetail() {
        int id = detailMode ? 0 : 1;
        host.effectsRunning = true;
        effectData = new Object[] {new Integer(id), new Long(toLocalTime(GameState.now())),
                new Boolean(false)};
        synchronized (scrollLock) {
            // Each detail view opens at the top of its text.
            detailScrollY = 0;
        }
        if (!detailMode) {
            // The panel is built before detailMode becomes true, so paintContent never sees detail
            // mode without a panel for the current entry. It starts at y 90, under the 40-pixel
            // icon row that starts at y 45.
            detailPanel = new WrappedTextBox(host, 5, 90, width - 10,
                    descriptions[selected] + "\n\nZamów za DARMO!\n", app.smallFont);
            detailMode = true;
        } else {
            detailMode = false;
        }
    }

    /**
     * Draws the header and then either the list or the detail view, and returns true while another
     * frame is needed. Drawing happens only when needsRedraw is set, but updateEffect and
     * restoreEffect run on every call.
     */
    public final boolean paintContent() {
        boolean effectDirty = false;
        updateEffect();
        if (needsRedraw) {
            // detailMode is read once so a toggle partway through the frame cannot mix the two
            // layouts.
            final boolean detail = detailMode;
            graphics.setColor(0x2e2e2e);
            graphics.fillRect(0, 0, width, 40);
            app.textFont.drawText(graphics, detail ? titles[selected] : "Super gierki!", width >> 1,
                    (40 - app.textFont.height) >> 1, 2);
            // The clip saved here is put back with reapplyClip before each region is clipped,
            // because Graphics.clipRect intersects with the current clip and clipping the bar
            // inside the list clip would leave nothing to draw.
            saveClip();
            if (!detail) {
                graphics.clipRect(0, 40, width, listHeight);
                // scrollY and selected are copied once so every row and the scroll bar in this
                // frame use the same values.
                final int scroll = scrollY;
                final int current = selected;
                int i = 0, top = -scroll + 40;
                while (i < titles.length) {
                    // Only rows that overlap the list viewport are drawn; the counter still steps
                    // past the others so top stays correct.
                    if (top + 50 >= 40 && top < barY) {
                        // body
                        graphics.setColor(current == i ? 0xAAAAAA : 0xDDDDDD);
                        // The body fills the 48 pixels between the one-pixel top and bottom border
                        // lines, and the selected row is drawn darker.
                        graphics.fillRect(0, top + 1, width, 50 - 2);
                        // top border
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, top, width, 1);
                        // bottom border
                        graphics.setColor(0x777777);
                        graphics.fillRect(0, top + 50 - 1, width, 1);
                        // icon
                        if (icons[i] != null) {
                            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the icon's top-left
                            // corner sits 5 pixels into the row.
                            graphics.drawImage(icons[i], 5, top + 5, 20);
                        }
                        // label
                        font.drawText(graphics, titles[i], 50, top + ((50 - font.height) >> 1),
                                0);
                    }
                    top += 50;
                    ++i;
                }

                // The scroll bar appears only when the 1300 pixels of rows are taller than the
                // viewport, and sits 5 pixels from the right edge.
                if (listContentHeight > listHeight) {
                    GameState.drawScrollBar(graphics, listContentHeight, listHeight, scroll, width
                            - 5, 40, 4, 4, shadowGradient, 1);
                }

                reapplyClip();
                graphics.clipRect(0, barY, width, barHeight);
                graphics.setColor(0x2e2e2e);
                graphics.fillRect(0, barY, width, barHeight);
                // Info/Zamów is drawn only with a selection, matching canHandle, which ignores
                // open/order while selected is -1.
                if (selected != -1) {
                    graphics.setColor(0);
                    graphics.fillRect(0, barY, infoButtonWidth, barHeight);
                    app.textFont.drawText(graphics, "Info/Zamów", 5, barY + barTextY,
                            0);
                }

                // Translating by the button's left edge lets the label use the same x of 5 as the
                // left button; the translate is undone right after so later drawing is not
                // shifted.
                graphics.translate(width - backButtonWidth, 0);
                graphics.setColor(0);
                graphics.fillRect(0, barY, backButtonWidth, barHeight);
                app.textFont.drawText(graphics, "Wróć", 5, barY + barTextY, 0);
                graphics.translate(-(width - backButtonWidth), 0);
            } else {
                graphics.clipRect(0, 40, width, listHeight);
                graphics.setColor(0);
                // The detail view draws over the whole list area, so nothing from the list shows
                // through.
                graphics.fillRect(0, 40, width, listHeight);

                graphics.setColor(0x00FF00);
                graphics.fillRect(5, 45, 40, 40);
                graphics.drawImage(icons[selected], 5, 45, 20);

                graphics.setColor(0xDDDDDD);
                graphics.fillRect(55, 45, orderBoxWidth, 40);
                font.drawText(graphics, "Zamów za DARMO!", 55 + freeLabelX, 45 + labelOffsetY,
                        0);

                // The panel reference is copied once because toggleDetail may replace the field
                // while this frame is drawn.
                final WrappedTextBox panel = detailPanel;

                int scroll;
                synchronized (scrollLock) {
                    // While a fling runs, the offset is interpolated from the offset at its start;
                    // otherwise the stored offset is used as is.
                    if (flingEndTime != 0) {
                        long now = localTime;
                        if (now > flingEndTime) {
                            flingEndTime = 0;
                            // When finished, the full 40-pixel step is committed, clamped between
                            // detailViewHeight - panel.height and 0.
                            scroll = detailScrollY
                                    + (flingUp ? 1 : -1) * 40;
                            if (scroll < detailViewHeight - (panel.height)) {
                                scroll = detailViewHeight - (panel.height);
                            }
                            if (scroll > 0) {
                                scroll = 0;
                            }
                            // The result is committed so the next fling starts from it.
                            detailScrollY = scroll;
                        } else {
                            // animation still running, keep repainting
                            effectDirty = true;
                            // 200 + now - flingEndTime is the time since the key press, so after
                            // 100 ms the offset is 40 * 100 / 200 = 20 pixels. Multiplying before
                            // dividing keeps the integer result from rounding to 0.
                            scroll = detailScrollY
                                    + (flingUp ? 1 : -1) * 40 * (int) (200L + now - flingEndTime)
                                    / 200;
                            // Hitting either limit stores the limit as the new start and sets the
                            // end time to now, so the next frame with a later time takes the
                            // finishing branch, whose step is clamped back to the same limit.
                            if (scroll < detailViewHeight - (panel.height)) {
                                scroll = detailViewHeight - (panel.height);
                                detailScrollY = scroll;
                                flingEndTime = now;
                            } else if (scroll > 0) {
                                scroll = 0;
                                detailScrollY = scroll;
                                flingEndTime = now;
                            }
                        }
                    } else {
                        scroll = detailScrollY;
                    }
                }
                reapplyClip();
                // Clipping to the panel's top and detailViewHeight keeps text scrolled up or down
                // from covering the icon row or the bar.
                graphics.clipRect(0, panel.posY, width, detailViewHeight);
                // scroll is 0 or negative, so the text moves up by that many pixels.
                graphics.translate(0, scroll);
                panel.needsRedraw = true; // force panel to display itself
                panel.render(time, graphics);
                graphics.translate(0, -scroll);

                if (panel.height > detailViewHeight) {
                    // -scroll turns the offset into the positive distance scrolled, measured from
                    // y 90 where the panel starts.
                    GameState.drawScrollBar(graphics, panel.height, detailViewHeight, -scroll, width
                            - 5, 90, 4, 4, detailShadowGradient, 1);
                }

                reapplyClip();
                graphics.clipRect(0, barY, width, barHeight);
                graphics.setColor(0x2e2e2e);
                graphics.fillRect(0, barY, width, barHeight);
                graphics.setColor(0);
                // In the detail view the left button reads Zamów, matching canHandle, which opens
                // the order menu for open/order keys here.
                graphics.fillRect(0, barY, orderButtonWidth, barHeight);
                app.textFont.drawText(graphics, "Zamów", 5, barY + barTextY,
                        0);

                graphics.translate(width - backButtonWidth, 0);
                graphics.setColor(0);
                graphics.fillRect(0, barY, backButtonWidth, barHeight);
                app.textFont.drawText(graphics, "Wróć", 5, barY + barTextY, 0);
                graphics.translate(-(width - backButtonWidth), 0);
            }
            // The clip saved before the list or detail view is restored so drawing after this call
            // is not left clipped to the bar.
            restoreClip();
        }
        // restoreEffect is called first so it runs on every frame; effectDirty then keeps
        // repainting while a fling is in progress.
        return restoreEffect() || effectDirty;
    }
}
